/*
 * Declares the operations a node handler implements for one Elasticsearch node described by a
 * NodeConfiguration: adding, deleting, starting and stopping it, editing its configuration and JVM
 * options, and running environment checks before installation.
 */
package com.calvodex.rmp.es.node;

import org.json.JSONObject;

public interface BaseESOSHandler {
    /**
     * The node to delete is passed both as a configuration and as a separate name string.
     */
    JSONObject deleteNode(NodeConfiguration node,String Nodename) throws Exception;
    JSONObject  addNode(NodeConfiguration node) throws Exception;
    JSONObject  startServerFun(NodeConfiguration node) throws Exception;
    JSONObject  stopServerFun(NodeConfiguration node) throws Exception;
    JSONObject  editConfiguration(NodeConfiguration node) throws Exception;
    JSONObject  editLocalConfigration(NodeConfiguration node) throws Exception;
    JSONObject  verifyCredentials(NodeConfiguration node) throws Exception;
    JSONObject  updateStaticSettings(NodeConfiguration node) throws Exception;
    JSONObject  retryInstallation(NodeConfiguration node) throws Exception;
    JSONObject  updateJVMOptions(NodeConfiguration node) throws Exception;
    /**
     * Only these checks return plain values rather than a JSONObject, and
     * checkProductJRECompatibility alone declares no checked exception.
     */
    String getArchitecture(NodeConfiguration node) throws Exception;
    boolean javaCompatibilityCheck(NodeConfiguration node) throws Exception;
    boolean checkProductJRECompatibility(NodeConfiguration node);
    JSONObject checkFolderPermission(NodeConfiguration node) throws Exception;
    JSONObject checkIPconfig(NodeConfiguration node) throws Exception;
    Boolean copyConfigFile(NodeConfiguration node) throws Exception;
}

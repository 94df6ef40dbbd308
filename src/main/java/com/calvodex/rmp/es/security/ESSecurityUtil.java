/*
 * Holds the file names and locations of the certificates that secure the embedded Elasticsearch
 * node, and pushes the security plugin's configuration into the running cluster by launching the
 * plugin's admin batch script. runSGAdmin builds the script's arguments from these constants and
 * from the host and transport port read from elasticsearch.yml. It then runs the script as an
 * external process, logs the response and judges success from the response text.
 */
package com.calvodex.rmp.es.security;

import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESFileUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ESSecurityUtil
{
    /**
     * Type tags for each kind of certificate; the file-name constants below come in certificate
     * and key pairs for each type.
     */
    public static final String CERTIFICATE_TYPE_ROOT = "ROOT";
    public static final String CERTIFICATE_TYPE_NODE = "NODE";
    public static final String CERTIFICATE_TYPE_CLIENT = "CLIENT";
    public static final String CERTIFICATE_TYPE_AZUREAPP = "AZUREAPP";
    public static final String ROOT_SIGNING_NAME = "SELFSIGNED";
    public static final String CERTIFICATE_SUFFIX = ".recoverymanager";

    public static final String CLIENT_CERT_NAME = "client.pem";
    public static final String CLIENT_KEY_NAME = "client.key";

    public static final String ROOT_CERT_NAME = "root_ca.pem";
    public static final String ROOT_KEY_NAME = "root_ca.key";

    public static final String NODE_CERT_NAME = "node.pem";
    public static final String NODE_KEY_NAME = "node.key";

    public static final String AZUREAPP_CERT_NAME = "azureapp.cer";
    public static final String AZUREAPP_CERT_KEY = "azureapp.pfx";

    public static final String AZUREAPP_CERT_PATH = RmpPaths.RMP_ROOT_DIR + File.separator + "conf" + File.separator + "AzureApp";
    public static final String ROOT_CERT_PATH = RmpPaths.ES_CONF_PATH;

    /**
     * Resolves to the conf path, then the RMP-NODE1 folder, then a file prefixed with RMP-NODE1_,
     * for example RMP-NODE1_client.pem. runSGAdmin rebuilds these two paths from ROOT_CERT_PATH,
     * which holds the same conf path.
     */
    public static final String CLIENT_CERT_PATH = RmpPaths.ES_CONF_PATH + File.separator + "RMP-NODE1" + File.separator + "RMP-NODE1_"+ CLIENT_CERT_NAME;
    public static final String CLIENT_KEY_PATH = RmpPaths.ES_CONF_PATH + File.separator + "RMP-NODE1" + File.separator + "RMP-NODE1_" + CLIENT_KEY_NAME;

    public static final String SG_TOOLS_PATH = RmpPaths.ES_PATH + File.separator +
            "plugins" + File.separator + "search-guard-6" + File.separator + "tools";
    public static final String SG_ADMIN_PATH = SG_TOOLS_PATH + File.separator + "sgadmin.bat";
    public static final String SG_CONFIG_PATH = RmpPaths.ES_PATH + File.separator +
            "plugins" + File.separator + "search-guard-6" + File.separator + "sgconfig";

    /**
     * Returns true only when the process response text begins with exit code 0, and false for any
     * other outcome or for any thrown exception.
     */
    public static Boolean runSGAdmin(){

        try{

           ProcessResponse process ;
           List<String> args = new ArrayList<>();
           String quote = "\"";

           args.add( SG_ADMIN_PATH );
           args.add("-cd "+ quote + SG_CONFIG_PATH + quote + File.separator );
           args.add("-nhnv");
           args.add("-icl");
           args.add("-cacert");
           args.add(quote + ROOT_CERT_PATH + File.separator + ROOT_CERT_NAME +quote);
           args.add("-cert");
           args.add(quote + ROOT_CERT_PATH + File.separator + "RMP-NODE1" + File.separator + "RMP-NODE1" + "_" +
               CLIENT_CERT_NAME + quote);
           args.add("-key");
           args.add(quote + ROOT_CERT_PATH + File.separator + "RMP-NODE1" + File.separator + "RMP-NODE1" + "_" +
               CLIENT_KEY_NAME + quote);

           // Both values come from the same elasticsearch.yml, so the script targets the address
           // and transport port the node is configured with.
           String host = ESFileUtil.readConfFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml","network.host");
           String port = ESFileUtil.readConfFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml","tcp.port");
           // Host and port are joined to their flags with no space, so each pair becomes a single
           // argument.
           args.add("-h"+host);
           args.add("-p"+port);

           String[] cmd = new String[args.size()];
           process = (new CreateProcessHandler(args.toArray(cmd), true)).execute();

           LogWriter.elasticsearch.info(process.toString());

            return process.toString().startsWith("exit code 0");

        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }

  }
}

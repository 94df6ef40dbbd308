/*
 * Loads one XML configuration file into a DOM when constructed and offers targeted edits to it,
 * each working on rootElement and then rewriting the whole file through writeToFile. The
 * constructor resolves the path and calls parseXml, which fills document and rootElement; every
 * other method reads or changes rootElement, so all of them depend on that parse having succeeded.
 * Some edits touch descriptor elements (session-timeout, transport-guarantee) and others server
 * elements (Service, Connector, Host, Valve, Context), so which methods apply depends on the file
 * loaded. createRow, getChildNodeList and getAccessLogOldEntity together replace one child element
 * under Service/Engine/<tag> with a newly built element.
 */
package com.calvodex.rmp.util;

import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.rmp.common.LogWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class RMPXMLHandler extends XMLHandler {
    /**
     * Shared parse state: createRow builds new elements from document, while all lookups and
     * writeToFile start from rootElement; both stay null if parsing fails.
     */
    public Document document = null;
    public Element rootElement = null;
    public String fileName = null;

    public RMPXMLHandler(String xmlFile_Name){
        super(xmlFile_Name);
        // The name is taken under <server.home>/conf, as the framework's handler takes it
        // ("..\\conf\\web.xml" is <server.home>/conf/web.xml).
        File name = new File(xmlFile_Name.replace('\\', File.separatorChar));
        // Backslashes become the platform separator first, so on a '/' system "..\\conf\\web.xml"
        // turns into "../conf/web.xml" before being joined to the conf directory; an absolute name
        // is used unchanged.
        this.fileName = name.isAbsolute() ? name.getPath() : new File(System.getProperty("server.home") + File.separator + "conf", name.getPath()).getPath();
        // A missing or malformed file leaves document and rootElement null for the object's
        // lifetime unless parseXml is called again.
        parseXml();
    }

    public void parseXml(){
        if (this.fileName == null) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Each external entity, such as the DTD named in a DOCTYPE, is answered with the bytes
            // of emptyDtd rather than read from its systemId, so parsing does not need that
            // resource to be reachable.
            EntityResolver resolver = new EntityResolver()
            {
                @Override
                public InputSource resolveEntity (String publicId, String systemId)
                {
                    String emptyDtd = "";
                    ByteArrayInputStream bais = new ByteArrayInputStream (emptyDtd.getBytes());
                    return new InputSource (bais);
                }
            };
            builder.setEntityResolver (resolver);

            File file = new File(fileName);
            // Any parse or I/O failure goes to the catch below, which only logs; document and
            // rootElement keep their previous values.
            document = builder.parse(file);
            rootElement = document.getDocumentElement();
        } catch (Exception e){
            e.printStackTrace();
            LogWriter.general.severe("Error in parsexml file");
        }
    }


    public String getSessionTimeOut() {
        // Returns the data of the first child node of the first session-timeout element, e.g. "30"
        // for <session-timeout>30</session-timeout>; if the element is absent or empty, item(0)
        // yields null and the call throws.
        return rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).getNodeValue();
    }

    public void setSessionTimeOut(String exipiryTime) {
        // Replaces that same first text node's value and saves at once, so each call is one full
        // file rewrite.
        rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(exipiryTime);
        writeToFile();
    }


    public void updateConfidential(boolean isSSLEnabledNew) {
        try {
            String confdient = "NONE";
            if(isSSLEnabledNew){
                confdient = "CONFIDENTIAL";
            }

            NodeList ndList = rootElement.getElementsByTagName("transport-guarantee");

            // Every transport-guarantee element is changed, not only the first, each through its
            // first child node.
            for (int i = 0; i < ndList.getLength(); i++) {
                Node nod = ndList.item(i);
                nod.getChildNodes().item(0).setNodeValue(confdient);
            }

        } catch (Exception e) {
            LogWriter.general.severe("Exception while updating confidential in web-inf\\web.xml ");
            e.printStackTrace();
        }
        // Outside the try, so the file is rewritten even when an element without a child node
        // stopped the loop part way; elements already handled keep their new value.
        writeToFile();
    }

    /**
     * True as soon as any Connector under any Service has a name attribute equal to "SSL" in any
     * letter case; Connectors outside a Service element are not considered.
     */
    public boolean hasSSLEnabled() {
        NodeList nlist = rootElement.getElementsByTagName("Service");
        for(int j =0;j<nlist.getLength();j++) {
            Node nl = nlist.item(j);
            NodeList clist = ((Element) nl).getElementsByTagName("Connector");
            for(int k =0;k<clist.getLength();k++) {
                Node cl = clist.item(k);
                String nodeName = ((Element) cl).getAttribute("name");

                if (nodeName != null && nodeName.equalsIgnoreCase("SSL")) {
                    return true;
                }
            }
        }
        return false;
    }
    public void updateSSLConfiguration() {
        NodeList clist = rootElement.getElementsByTagName("Connector");

        for (int i = 0; i < clist.getLength(); i++) {
            Node clNode = clist.item(i);
            String nodeName = ((Element) clNode).getAttribute("name");
            if (nodeName != null && nodeName.equalsIgnoreCase("SSL")) {
                Element element = (Element) clNode;
                // Only missing attributes are added, so values already set in the file are kept as
                // they are.
                if (!element.hasAttribute("sslEnabledProtocols")) {
                    element.setAttribute("sslEnabledProtocols", "TLSv1.2");
                }
                if (!element.hasAttribute("ciphers")) {
                    element.setAttribute("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA," +
                            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA," +
                            "TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA," +
                            "TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
                }
                // Saved once per matching Connector, and not at all when no Connector is named
                // SSL.
                writeToFile();
            }
        }
    }

    public void updateErrorReportValve() {
        NodeList clist = rootElement.getElementsByTagName("Host");

        for (int i = 0; i < clist.getLength(); i++) {
            Node clNode = clist.item(i);
            String nodeName = ((Element) clNode).getAttribute("xmlValidation");
            // Only Host elements whose xmlValidation is "false", in any case, get the valve class,
            // and only when errorReportValveClass is not already set.
            if (nodeName != null && nodeName.equalsIgnoreCase("false")) {
                Element element = (Element) clNode;
                if(!element.hasAttribute("errorReportValveClass")){
                    element.setAttribute("errorReportValveClass", "com.calvodex.rmp.errors.CustomErrorReportValve");
                }
            }
        }
        // Saved even when no Host matched.
        writeToFile();
    }

    /**
     * Reports whether any Valve has rotatable="false", the attribute value addAccessLogEntity
     * gives the Valve it adds.
     */
    public boolean checkAccessLogEntity() {
        boolean result = false;
        NodeList clist = rootElement.getElementsByTagName("Valve");
        for (int i = 0; i < clist.getLength(); i++) {
            Node clNode = clist.item(i);
            String nodeName = ((Element) clNode).getAttribute("rotatable");
            if (nodeName != null && nodeName.equalsIgnoreCase("false")) {
                result= true;
            }
        }
        return result;
    }

    public void addAccessLogEntity() {
        try {
            JSONObject conRow = new JSONObject();
            conRow.put("className", "org.apache.catalina.valves.AccessLogValve");
            conRow.put("directory", "logs");
            conRow.put("prefix", "access_log.");
            conRow.put("suffix", "txt");
            // The &quot; sequences are literal text in an attribute value, so the serializer
            // escapes the ampersands again when writing.
            conRow.put("pattern", "%u %U &quot;%{Referer}i&quot; %a %A %m %t %D %b %s &quot;%{User-Agent}i&quot;");
            conRow.put("rotatable", "false");
            conRow.put("resolveHosts", "false");


            // The attribute set is passed to the superclass hook before createRow copies every key
            // of it onto the new Valve.
            super.updateProductSpecificConnectionSettings(conRow);

            // Adds the Valve under each Host found among the children of the first Service/Engine
            // path; exceptions from either step are only logged.
            createRow("Host", "Valve", conRow);

        } catch (Exception e) {
            LogWriter.general.severe("Exception while updating Connection properties" + e);
        }
        writeToFile();
    }
    /**
     * Returns true if at least one child of Service/Engine named subRoottag (compared ignoring
     * case) received the new element; false when none matched or an exception occurred.
     */
    public boolean createRow(String subRoottag, String createTag, JSONObject conRow) {
        boolean check = false;
        try {
            NodeList childNodelist = rootElement.getChildNodes();
            // Each step takes the child list of the first matching node; if Service or Engine is
            // absent the list becomes null, getLength throws inside the try, and false is returned
            // after logging.
            childNodelist = getChildNodeList(childNodelist, "Service");
            childNodelist = getChildNodeList(childNodelist, "Engine");


            int childNodelistLength = childNodelist.getLength();
            for (int i = 0; i < childNodelistLength; i++) {
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();
                if (childNodeName.equalsIgnoreCase(subRoottag)) {
                    childNode.normalize();
                    // A separate element is built for each matching parent, so two Hosts get two
                    // Valves.
                    Element connection = document.createElement(createTag);
                    Iterator itr = conRow.keys();
                    while (itr.hasNext()) {
                        String name = (String) itr.next();
                        // Every value must be a String, since a number or boolean in conRow makes
                        // this cast throw and abandons the whole row.
                        String value = (String) conRow.get(name);
                        connection.setAttribute(name, value);
                    }
                    // Takes the first child whose text content contains "rotatable"; if none
                    // exists, nothing is removed and the new element is still appended.
                    Node oldEntity = getAccessLogOldEntity(childNode, "rotatable");
                    if (oldEntity != null) {
                        childNode.removeChild(oldEntity);
                    }
                    childNode.appendChild(connection);
                    check = true;
                }
            }

        } catch (Exception e) {
            LogWriter.general.severe("Exception while creating tag row "+e);
        }
        return check;
    }


    public NodeList getChildNodeList(NodeList parentNodeList, String nodeName){
        NodeList returnValue = null;
        int parentNodeListLength = parentNodeList.getLength();

        for ( int i = 0; i < parentNodeListLength; i++)
        {
            Node childNode = parentNodeList.item(i);
            String childNodeName = childNode.getNodeName();

            if(childNodeName.equalsIgnoreCase(nodeName)){
                // Only the first node whose name matches, ignoring case, is used; null is returned
                // when none does.
                return parentNodeList.item(i).getChildNodes();
            }

        }
        return returnValue;
    }

    public Node getAccessLogOldEntity(Node parentNode, String value) {
        NodeList childNodeList = parentNode.getChildNodes();
        int nodeLength = childNodeList.getLength();
        for (int i = 0; i < nodeLength; i++) {
            Node childNode = childNodeList.item(i);
            // getTextContent of an element is the concatenated text of its descendants, and of a
            // text or comment node its own data; attribute values are not part of it.
            if (childNode.getTextContent().contains(value)) {
                return childNodeList.item(i);
            }
        }
        return null;
    }

    public void updateContextPath() {
        NodeList clist = rootElement.getElementsByTagName("Context");
        for (int i = 0; i < clist.getLength(); i++) {
            Node clNode = clist.item(i);
            String nodeName = ((Element) clNode).getAttribute("path");
            if (nodeName != null && nodeName.equalsIgnoreCase("/help")) {
                Element element = (Element) clNode;
                // A /help Context gets the fixed docBase only when it already has one; a Context
                // without docBase is left unchanged.
                if(element.hasAttribute("docBase")){
                    element.setAttribute("docBase", "/admp_rmp/help_old/");
                }
            }
        }
        writeToFile();
    }


    @Override
    public void writeToFile(){
        try {
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans =fac.newTransformer ();

            trans.setOutputProperty(OutputKeys.INDENT,"yes");

            // Only rootElement is serialized and written over the whole file with indentation;
            // FileWriter uses the platform's default character encoding.
            DOMSource domSource =new DOMSource(this.rootElement);
            FileWriter writer =new FileWriter(new File(fileName));
            StreamResult streamResult =new StreamResult(writer);
            trans.transform(domSource,streamResult);
            if ( writer != null) {
                writer.flush();
                writer.close();
            }
        } catch (Exception e){
            // Failures are only printed, so a caller gets no sign that the file was not saved.
            e.printStackTrace();
        }

    }

}

/* Stand-in for the maker's persistence framework class com.adventnet.persistence.xml.Xml2DoConverter: reads a data XML file into a DataObject. Each child element of the root is one row; its tag names the table, its attributes (or child elements) give the column values. */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;

public class Xml2DoConverter {
    public static DataObject transform(URL url, boolean validate) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validate);
        Element root;
        try (InputStream in = url.openStream()) {
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        }
        DataObject dobj = new WritableDataObject();
        NodeList rows = root.getChildNodes();
        for (int i = 0; i < rows.getLength(); i++) {
            if (rows.item(i) instanceof Element) {
                dobj.addRow(toRow((Element) rows.item(i)));
            }
        }
        return dobj;
    }

    private static Row toRow(Element e) throws DataAccessException {
        Row row = new Row(e.getTagName());
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            row.set(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element) {
                row.set(n.getNodeName(), n.getTextContent());
            }
        }
        return row;
    }
}

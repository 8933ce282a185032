/*
 * Parses the file with the platform's default DOM builder and gathers the text of the doctype,
 * head and body sections into a NorteraXMLResult.
 */
package dranovel.wgf.base;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads a weblet's nortera.xml: the text (usually CDATA) of the root's doctype, head and body
 * elements.
 */
public class NorteraXMLReader {

    private final File _oFile;

    public NorteraXMLReader(File oFile) {
        _oFile = oFile;
    }

    public NorteraXMLResult execute() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(_oFile);
        return new NorteraXMLResult(section(doc, "doctype"), section(doc, "head"), section(doc, "body"));
    }

    /**
     * Uses the first element of that name at any depth under the root, joining all its text; a
     * missing element gives null.
     */
    private static String section(Document doc, String stName) {
        NodeList nodes = doc.getDocumentElement().getElementsByTagName(stName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}

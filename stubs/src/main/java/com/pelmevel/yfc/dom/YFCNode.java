// Stand-in for the host platform: a wrapper around an org.w3c.dom node.
package com.pelmevel.yfc.dom;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.pelmevel.yfc.core.YFCObject;

public class YFCNode extends YFCObject {
    public static final short ELEMENT_NODE = Node.ELEMENT_NODE;
    public static final short TEXT_NODE = Node.TEXT_NODE;
    public static final short DOCUMENT_NODE = Node.DOCUMENT_NODE;

    protected final Node node;

    protected YFCNode(Node node) {
        this.node = node;
    }

    /** The wrapper that fits the node's type (YFCElement, YFCDocument or YFCNode); null for null. */
    public static YFCNode wrap(Node n) {
        if (n == null) {
            return null;
        }
        if (n instanceof Element) {
            return new YFCElement((Element) n);
        }
        if (n instanceof Document) {
            return new YFCDocument((Document) n);
        }
        return new YFCNode(n);
    }

    public Node getDOMNode() {
        return node;
    }

    public String getNodeName() {
        return node.getNodeName();
    }

    public short getNodeType() {
        return node.getNodeType();
    }

    public String getNodeValue() {
        return node.getNodeValue();
    }

    public String getTextContent() {
        return node.getTextContent();
    }

    public YFCNode getFirstChild() {
        return wrap(node.getFirstChild());
    }

    public YFCNode getLastChild() {
        return wrap(node.getLastChild());
    }

    public YFCNode getNextSibling() {
        return wrap(node.getNextSibling());
    }

    public YFCNode getPreviousSibling() {
        return wrap(node.getPreviousSibling());
    }

    public YFCNode getParentNode() {
        return wrap(node.getParentNode());
    }

    public boolean hasChildNodes() {
        return node.hasChildNodes();
    }

    public YFCNode cloneNode(boolean deep) {
        return wrap(node.cloneNode(deep));
    }

    /** XML text of this node (no XML declaration). */
    public String getString() {
        StringWriter w = new StringWriter();
        write(node, w);
        return w.toString();
    }

    private static final TransformerFactory TRANSFORMERS = TransformerFactory.newInstance();

    private static synchronized Transformer transformer() throws javax.xml.transform.TransformerConfigurationException {
        return TRANSFORMERS.newTransformer();
    }

    static void write(Node n, Writer w) {
        try {
            Transformer t = transformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "no");
            t.transform(new DOMSource(n), new StreamResult(w));
        } catch (TransformerException e) {
            throw new IllegalStateException("Cannot write XML", e);
        }
    }

    @Override
    public String toString() {
        return getString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof YFCNode && ((YFCNode) o).node == node;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(node);
    }
}

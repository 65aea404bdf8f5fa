// Stand-in for the host platform: a wrapper around an org.w3c.dom document (parse, create, write).
package com.pelmevel.yfc.dom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCLocale;

public class YFCDocument extends YFCNode {
    private static final String LOCALE_KEY = "YFCLocale";

    protected YFCDocument(Document d) {
        super(d);
    }

    private static final DocumentBuilderFactory BUILDERS = DocumentBuilderFactory.newInstance();

    private static synchronized DocumentBuilder builder() {
        try {
            return BUILDERS.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- create ----
    /** An empty document (no root yet). */
    public static YFCDocument createDocument() {
        return new YFCDocument(builder().newDocument());
    }

    /** A document with a root element of the given tag. */
    public static YFCDocument createDocument(String rootName) {
        Document d = builder().newDocument();
        d.appendChild(d.createElement(rootName));
        return new YFCDocument(d);
    }

    public static YFCDocument createDocument(String rootName, YFCLocale locale) {
        YFCDocument d = createDocument(rootName);
        d.setLocale(locale);
        return d;
    }

    /** Wraps the given document (no copy: changes show in both). */
    public static YFCDocument getDocumentFor(Document d) {
        return d == null ? null : new YFCDocument(d);
    }

    /** Parses XML text. */
    public static YFCDocument getDocumentFor(String xml) {
        return parse(new StringReader(xml));
    }

    public static YFCDocument getDocumentFor(InputStream in) {
        return parse(in);
    }

    public static YFCDocument getDocumentForXMLFile(String path) {
        try {
            return finish(builder().parse(new File(path)));
        } catch (SAXException | IOException e) {
            throw new YFCException(e);
        }
    }

    /** Parses XML text; unlike getDocumentFor(String), reports parse and read failures as checked exceptions. */
    public static YFCDocument parse(String xml) throws SAXException, IOException {
        return finish(builder().parse(new InputSource(new StringReader(xml))));
    }

    public static YFCDocument parse(Reader r) {
        try {
            return finish(builder().parse(new InputSource(r)));
        } catch (SAXException | IOException e) {
            throw new YFCException(e);
        }
    }

    public static YFCDocument parse(InputStream in) {
        try {
            return finish(builder().parse(in));
        } catch (SAXException | IOException e) {
            throw new YFCException(e);
        }
    }

    /** Drops whitespace-only text between elements, so children are elements. */
    private static YFCDocument finish(Document d) {
        strip(d.getDocumentElement());
        return new YFCDocument(d);
    }

    private static void strip(Node n) {
        if (n == null) {
            return;
        }
        Node c = n.getFirstChild();
        while (c != null) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0) {
                n.removeChild(c);
            } else if (c.getNodeType() == Node.ELEMENT_NODE) {
                strip(c);
            }
            c = next;
        }
    }

    /** Whether quantities are decimals (property yfs.document.isDoubleQuantity, default true). */
    public static boolean isDoubleQuantity() {
        return YFCConfigurator.getInstance().getBooleanProperty("yfs.document.isDoubleQuantity", true);
    }

    // ---- access ----
    public Document getDocument() {
        return (Document) node;
    }

    private Document doc() {
        return (Document) node;
    }

    public YFCElement getDocumentElement() {
        Element e = doc().getDocumentElement();
        return e == null ? null : new YFCElement(e);
    }

    public YFCDocument getOwnerDocument() {
        return this;
    }

    public YFCElement createElement(String name) {
        return new YFCElement(doc().createElement(name));
    }

    /** Appends the element as the root (imported first when it belongs to another document). */
    public YFCElement appendChild(YFCElement e) {
        Node n = e.node.getOwnerDocument() == node ? e.node : doc().importNode(e.node, true);
        node.appendChild(n);
        return new YFCElement((Element) n);
    }

    /** A copy of the element, owned by this document, not yet placed anywhere. */
    public YFCElement importNode(YFCElement e, boolean deep) {
        return new YFCElement((Element) doc().importNode(e.node, deep));
    }

    public YFCElement removeChild(YFCElement e) {
        node.removeChild(e.node);
        return e;
    }

    public YFCNodeList<YFCElement> getElementsByTagName(String name) {
        return YFCElement.elementsOf(doc().getElementsByTagName(name));
    }

    public YFCLocale getLocale() {
        return (YFCLocale) node.getUserData(LOCALE_KEY);
    }

    public void setLocale(YFCLocale locale) {
        node.setUserData(LOCALE_KEY, locale, null);
    }

    /** Writes the XML text. */
    public void serialize(Writer w) {
        write(node, w);
    }

    @Override
    public YFCDocument cloneNode(boolean deep) {
        return new YFCDocument((Document) node.cloneNode(deep));
    }
}

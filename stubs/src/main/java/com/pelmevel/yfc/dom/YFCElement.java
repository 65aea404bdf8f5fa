// Stand-in for the host platform: a wrapper around an org.w3c.dom element, with typed attributes.
package com.pelmevel.yfc.dom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.date.YTimestamp;

public class YFCElement extends YFCNode {

    protected YFCElement(Element e) {
        super(e);
    }

    /** A new element with the given tag (default "Element") in the given document (default a new one), not yet placed. */
    public YFCElement(YFCDocument doc, String tagName) {
        this((doc != null ? doc.getDocument() : YFCDocument.createDocument().getDocument())
                .createElement(tagName != null ? tagName : "Element"));
    }

    public Element getDOMElement() {
        return (Element) node;
    }

    private Element el() {
        return (Element) node;
    }

    public String getTagName() {
        return el().getTagName();
    }

    public YFCDocument getOwnerDocument() {
        return new YFCDocument(node.getOwnerDocument());
    }

    public YFCElement getParentElement() {
        Node p = node.getParentNode();
        return p instanceof Element ? new YFCElement((Element) p) : null;
    }

    // ---- attributes: text ----
    public boolean hasAttribute(String name) {
        return el().hasAttribute(name);
    }

    /** The attribute's value, or null when the element does not have it. */
    public String getAttribute(String name) {
        return el().hasAttribute(name) ? el().getAttribute(name) : null;
    }

    public String getAttribute(String name, String def) {
        String v = getAttribute(name);
        return v == null || v.length() == 0 ? def : v;
    }

    public String getAttributeBlindly(String name) {
        return getAttribute(name);
    }

    public void setAttribute(String name, String value) {
        el().setAttribute(name, value == null ? "" : value);
    }

    public void setAttribute(String name, Object value) {
        if (value instanceof YDate) {
            setAttribute(name, (YDate) value);
        } else if (value instanceof YTime) {
            setAttribute(name, (YTime) value);
        } else if (value instanceof Double || value instanceof Float) {
            setAttribute(name, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            setAttribute(name, ((Boolean) value).booleanValue());
        } else {
            setAttribute(name, value == null ? null : value.toString());
        }
    }

    /** Removes the attribute and returns the value it had. */
    public String removeAttribute(String name) {
        String old = getAttribute(name);
        el().removeAttribute(name);
        return old;
    }

    /** Attribute names to values, in document order. */
    public Map<String, String> getAttributes() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        NamedNodeMap attrs = el().getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            m.put(a.getName(), a.getValue());
        }
        return m;
    }

    /** The attributes; with skipVoid, only those with a non-blank value. */
    public Map<String, String> getAttributes(boolean skipVoid) {
        Map<String, String> m = getAttributes();
        if (skipVoid) {
            m.values().removeIf(v -> v == null || v.trim().length() == 0);
        }
        return m;
    }

    public void setAttributes(Map<?, ?> attrs) {
        if (attrs == null) {
            return;
        }
        for (Map.Entry<?, ?> e : attrs.entrySet()) {
            setAttribute(String.valueOf(e.getKey()), e.getValue());
        }
    }

    public void setAttributes(com.pelmevel.yfc.util.YFCDataBuf buf) {
        if (buf != null) {
            setAttributes(buf.getMap());
        }
    }

    // ---- attributes: numbers and flags ----
    static String formatDouble(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Double.toString(d);
        }
        return BigDecimal.valueOf(d).toPlainString();
    }

    public void setAttribute(String name, double value) {
        setAttribute(name, formatDouble(value));
    }

    public void setAttribute(String name, int value) {
        setAttribute(name, Integer.toString(value));
    }

    public void setAttribute(String name, long value) {
        setAttribute(name, Long.toString(value));
    }

    /** Flags are written "Y" or "N". */
    public void setAttribute(String name, boolean value) {
        setAttribute(name, value ? "Y" : "N");
    }

    public void setDoubleAttribute(String name, double value) {
        setAttribute(name, value);
    }

    public void setIntAttribute(String name, int value) {
        setAttribute(name, value);
    }

    public void setLongAttribute(String name, long value) {
        setAttribute(name, value);
    }

    public void setBooleanAttribute(String name, boolean value) {
        setAttribute(name, value);
    }

    /** A quantity: as a decimal when quantities are decimals, else rounded to a whole number. */
    public void setQtyAttribute(String name, double value) {
        if (YFCDocument.isDoubleQuantity()) {
            setAttribute(name, value);
        } else {
            setAttribute(name, Math.round(value));
        }
    }

    public double getDoubleAttribute(String name) {
        return getDoubleAttribute(name, 0.0);
    }

    public double getDoubleAttribute(String name, double def) {
        String v = getAttribute(name);
        return v == null || v.trim().length() == 0 ? def : Double.parseDouble(v.trim());
    }

    public double getDoubleAttributeBlindly(String name) {
        return getDoubleAttribute(name);
    }

    public int getIntAttribute(String name) {
        return getIntAttribute(name, 0);
    }

    public int getIntAttribute(String name, int def) {
        String v = getAttribute(name);
        if (v == null || v.trim().length() == 0) {
            return def;
        }
        v = v.trim();
        return v.matches("[-+]?\\d+") ? Integer.parseInt(v) : (int) Double.parseDouble(v);
    }

    public long getLongAttribute(String name) {
        return getLongAttribute(name, 0L);
    }

    public long getLongAttribute(String name, long def) {
        String v = getAttribute(name);
        if (v == null || v.trim().length() == 0) {
            return def;
        }
        v = v.trim();
        return v.matches("[-+]?\\d+") ? Long.parseLong(v) : (long) Double.parseDouble(v);
    }

    /** "Y", "YES" or "TRUE" (any case) is true; a missing or blank attribute gives the default. */
    public boolean getBooleanAttribute(String name, boolean def) {
        String v = getAttribute(name);
        if (v == null || v.trim().length() == 0) {
            return def;
        }
        v = v.trim();
        return "Y".equalsIgnoreCase(v) || "YES".equalsIgnoreCase(v) || "TRUE".equalsIgnoreCase(v);
    }

    public boolean getBooleanAttribute(String name) {
        return getBooleanAttribute(name, false);
    }

    // ---- attributes: dates ----
    /** A date is written yyyy-MM-dd, a timestamp yyyy-MM-dd'T'HH:mm:ss. */
    public void setAttribute(String name, YDate value) {
        setAttribute(name, value == null ? null : value.getString());
    }

    public void setAttribute(String name, YTimestamp value) {
        setAttribute(name, value == null ? null : value.getString());
    }

    /** A time is written HH:mm:ss. */
    public void setAttribute(String name, YTime value) {
        setAttribute(name, value == null ? null : value.getString());
    }

    public void setDateAttribute(String name, YDate value) {
        setAttribute(name, value == null ? null : value.getString(YDate.XML_DATE_FORMAT));
    }

    public void setDateTimeAttribute(String name, YDate value) {
        setAttribute(name, value == null ? null : value.getString(YDate.XML_TIMESTAMP_FORMAT));
    }

    public void setTimeAttribute(String name, YTime value) {
        setAttribute(name, value);
    }

    /** The attribute read as a date or date-time, keeping its time; null when blank. */
    public YDate getDateAttribute(String name) {
        String v = getAttribute(name);
        YDate d = YDate.fromString(v);
        return d == null ? null : YTimestamp.newTimestamp(d);
    }

    /** The attribute's day; null when blank. */
    public YDate getYDateAttribute(String name) {
        return YDate.newDate(getAttribute(name));
    }

    public YDate getYDateAttributeBlindly(String name) {
        return getYDateAttribute(name);
    }

    /** The attribute's date and time (midnight for a plain date); null when blank. */
    public YTimestamp getYTimestampAttribute(String name) {
        return YTimestamp.newTimestamp(getAttribute(name));
    }

    public YTime getTimeAttribute(String name) {
        return YTime.getYTime(getAttribute(name));
    }

    // ---- children ----
    private List<YFCElement> childElements(String name) {
        List<YFCElement> l = new ArrayList<YFCElement>();
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && (name == null || name.equals(c.getNodeName()))) {
                l.add(new YFCElement((Element) c));
            }
        }
        return l;
    }

    /** The element children. */
    public YFCIterable<YFCElement> getChildren() {
        return new YFCIterable<YFCElement>(childElements(null));
    }

    /** The element children with the given tag. */
    public YFCIterable<YFCElement> getChildren(String name) {
        return new YFCIterable<YFCElement>(childElements(name));
    }

    public YFCNodeList<YFCNode> getChildNodes() {
        List<YFCNode> l = new ArrayList<YFCNode>();
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            l.add(wrap(nl.item(i)));
        }
        return new YFCNodeList<YFCNode>(l);
    }

    /** All descendant elements with the given tag ("*" for all), in document order. */
    public YFCNodeList<YFCElement> getElementsByTagName(String name) {
        return elementsOf(el().getElementsByTagName(name));
    }

    static YFCNodeList<YFCElement> elementsOf(NodeList nl) {
        List<YFCElement> l = new ArrayList<YFCElement>();
        for (int i = 0; i < nl.getLength(); i++) {
            l.add(new YFCElement((Element) nl.item(i)));
        }
        return new YFCNodeList<YFCElement>(l);
    }

    /** The first child element with the given tag, or null. */
    public YFCElement getChildElement(String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && name.equals(c.getNodeName())) {
                return new YFCElement((Element) c);
            }
        }
        return null;
    }

    /** The first child element with the given tag; created and appended when missing and create is true. */
    public YFCElement getChildElement(String name, boolean create) {
        YFCElement c = getChildElement(name);
        return c == null && create ? createChild(name) : c;
    }

    public YFCElement getFirstChildElement() {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                return new YFCElement((Element) c);
            }
        }
        return null;
    }

    public YFCElement getLastChildElement() {
        for (Node c = node.getLastChild(); c != null; c = c.getPreviousSibling()) {
            if (c instanceof Element) {
                return new YFCElement((Element) c);
            }
        }
        return null;
    }

    public YFCElement getNextSiblingElement() {
        for (Node c = node.getNextSibling(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                return new YFCElement((Element) c);
            }
        }
        return null;
    }

    /** A new element with the given tag, appended as the last child. */
    public YFCElement createChild(String name) {
        Element c = node.getOwnerDocument().createElement(name);
        node.appendChild(c);
        return new YFCElement(c);
    }

    private Node own(Node n) {
        Document d = node.getOwnerDocument();
        if (n.getOwnerDocument() != d) {
            return d.importNode(n, true);
        }
        return n;
    }

    /** Appends the element (imported first when it belongs to another document); returns the appended element. */
    public YFCElement appendChild(YFCElement child) {
        Node n = own(child.node);
        node.appendChild(n);
        return new YFCElement((Element) n);
    }

    public YFCNode appendChild(YFCNode child) {
        Node n = own(child.node);
        node.appendChild(n);
        return wrap(n);
    }

    /** A deep copy of the element, from any document, appended as the last child; returns the copy. */
    public YFCElement importNode(YFCElement other) {
        Node n = node.getOwnerDocument().importNode(other.node, true);
        node.appendChild(n);
        return new YFCElement((Element) n);
    }

    public YFCElement insertBefore(YFCElement newChild, YFCElement refChild) {
        Node n = own(newChild.node);
        node.insertBefore(n, refChild == null ? null : refChild.node);
        return new YFCElement((Element) n);
    }

    public YFCElement removeChild(YFCElement child) {
        node.removeChild(child.node);
        return child;
    }

    public YFCNode removeChild(YFCNode child) {
        node.removeChild(child.node);
        return child;
    }

    public YFCElement replaceChild(YFCElement newChild, YFCElement oldChild) {
        Node n = own(newChild.node);
        node.replaceChild(n, oldChild.node);
        return new YFCElement((Element) n);
    }

    /** Gives the child element a new tag name (keeping attributes and children); returns the renamed element. */
    public YFCElement renameChildElement(YFCElement child, String newName) {
        if (child == null) {
            return null;
        }
        Node n = node.getOwnerDocument().renameNode(child.node, null, newName);
        return new YFCElement((Element) n);
    }

    /** Parses the XML text and appends its root element as the last child. */
    public YFCElement addXMLToNode(String xml) {
        YFCDocument d = YFCDocument.getDocumentFor(xml);
        return importNode(d.getDocumentElement());
    }

    /** Orders the child elements by the values of the given attributes (compared as text, in order). */
    public void sortChildren(final String[] attrNames) {
        List<YFCElement> kids = childElements(null);
        Collections.sort(kids, (a, b) -> {
            for (String attr : attrNames) {
                String va = a.getAttribute(attr);
                String vb = b.getAttribute(attr);
                int c = (va == null ? "" : va).compareTo(vb == null ? "" : vb);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        for (YFCElement k : kids) {
            node.appendChild(k.node);
        }
    }

    public String getNodeValue() {
        return node.getTextContent();
    }

    public void setNodeValue(String text) {
        node.setTextContent(text);
    }

    @Override
    public YFCElement cloneNode(boolean deep) {
        return new YFCElement((Element) node.cloneNode(deep));
    }
}

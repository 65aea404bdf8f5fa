// Stand-in for the host platform: ship node entity with the extenders that modules register.
package com.pelmevel.ycp.customdb;

import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YFS_Ship_NodeImpl extends YFS_Ship_Node {
    /** Hooks of a module into ship node validation and XML. */
    public interface ShipNodeExtender {
        void validate(YFS_Ship_Node oldEntity, YFS_Ship_Node thisEntity);

        YFCElement afterGetXML(YFS_Ship_Node node, YFCDocument doc, YFCElement root, YFCElement template);

        /** Returns the element to read instead of rootEl, or null for no change. */
        YFCElement beforeReadXML(YFS_Ship_Node node, YFCElement rootEl);
    }

    private static final List<ShipNodeExtender> extenders = new CopyOnWriteArrayList<ShipNodeExtender>();

    static {
        YFS_Ship_NodeDBHome.getInstance().setEntityClass(YFS_Ship_NodeImpl.class);
    }

    public static void addExtender(ShipNodeExtender extender) {
        if (extender != null) extenders.add(extender);
    }

    public static List<ShipNodeExtender> getExtenders() {
        return extenders;
    }

    /** Runs the extenders' validation of a change from oldEntity to this node. */
    public void validate(YFS_Ship_Node oldEntity) {
        for (ShipNodeExtender e : extenders) e.validate(oldEntity, this);
    }

    /** Lets the extenders add to the node's output element. */
    public YFCElement afterGetXML(YFCDocument doc, YFCElement root, YFCElement template) {
        YFCElement r = root;
        for (ShipNodeExtender e : extenders) {
            YFCElement x = e.afterGetXML(this, doc, r, template);
            if (x != null) r = x;
        }
        return r;
    }

    /** The node's element, as the extenders make it. */
    @Override
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
        return afterGetXML(doc, super.getXML(doc, template, elementName), template);
    }

    /** Lets the extenders change the input element before it is read. */
    public YFCElement beforeReadXML(YFCElement rootEl) {
        YFCElement r = rootEl;
        for (ShipNodeExtender e : extenders) {
            YFCElement x = e.beforeReadXML(this, r);
            if (x != null) r = x;
        }
        return r;
    }
}

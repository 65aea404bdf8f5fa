/*
 * Stores and renders an inventory alert's availability details, which are kept as one XML string
 * rather than as child records. readXML normalizes an incoming AvailabilityInformation element
 * through validateAvailabliltyInformationElem and saves its text. getXML reverses this: it lets
 * the base class emit the string as an attribute, getAvailabilityInfoElement parses it back into
 * an element, and writeAvailabileInventoryXML trims each entry to the template's attributes.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Alerts;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class YFS_Inventory_AlertsImpl extends YFS_Inventory_Alerts {
    /**
     * When the root has no AvailabilityInformation child, Availability_Info is not set here.
     */
    @Override
    public YFS_Inventory_Alerts readXML(YFCElement eRoot) {
        YFS_Inventory_Alerts oInvAlerts = super.readXML(eRoot);

        YFCElement oAvlInfoElement = eRoot
                .getChildElement("AvailabilityInformation");

        if (!YFCObject.isVoid(oAvlInfoElement)) {
            validateAvailabliltyInformationElem(oAvlInfoElement);
            setAvailability_Info(oAvlInfoElement.toString());
        }

        return oInvAlerts;
    }

    private void validateAvailabliltyInformationElem(
            YFCElement oAvailableInfoEle) {
        if (!YFCObject.isVoid(oAvailableInfoEle)) {
            // Children are copied first so that the loop covers only the original entries and not
            // the AvailableInventory elements it appends.
            List<YFCElement> origChildren = new ArrayList<YFCElement>();
            for (YFCElement child : oAvailableInfoEle.getChildren())
                origChildren.add(child);
            for (YFCElement avlInvEle : origChildren) {
                // Each entry is rebuilt as a new AvailableInventory child with at most four typed
                // attributes, then the original is removed; an entry with AvailableQuantity and an
                // unrelated attribute ends up as an AvailableInventory element with
                // AvailableQuantity only.
                YFCElement tempEle = oAvailableInfoEle.createChild("AvailableInventory");
                if (avlInvEle.hasAttribute("AvailableQuantity"))
                    tempEle.setAttribute("AvailableQuantity", avlInvEle
                            .getDoubleAttribute("AvailableQuantity"));
                if (avlInvEle.hasAttribute("IsOnhand")) {
                    // IsOnhand is read as a boolean and rewritten as Y or N.
                    String sIsOnhand = avlInvEle.getBooleanAttribute("IsOnhand") ? "Y"
                            : "N";
                    tempEle.setAttribute("IsOnhand", sIsOnhand);
                }
                if (avlInvEle.hasAttribute("MaxShipDate"))
                    tempEle.setAttribute("MaxShipDate", avlInvEle
                            .getYTimestampAttribute("MaxShipDate"));
                if (avlInvEle.hasAttribute("EffectiveUntilDate"))
                    tempEle.setAttribute("EffectiveUntilDate", avlInvEle
                            .getYTimestampAttribute("EffectiveUntilDate"));
                oAvailableInfoEle.removeChild(avlInvEle);
            }
        }
    }

    /**
     * Renders the alert and, when the template has an AvailabilityInformation child, expands the
     * stored availability string into a real element.
     */
    @Override
    public YFCElement getXML(YFCDocument docOutput, YFCElement eTemplate,
            String sFromNode) {
        YFCElement oAvlInfoTemplateElem = null;
        if (!YFCObject.isVoid(eTemplate)) {
            oAvlInfoTemplateElem = eTemplate
                    .getChildElement("AvailabilityInformation");
            // When the template lists attributes, AvailabilityInformation is added to the caller's
            // template itself so the stored string is requested alongside them; a template with no
            // attributes is left untouched.
            if (!YFCObject.isVoid(oAvlInfoTemplateElem)
                    && eTemplate.getAttributes().size() > 0)
                eTemplate.setAttribute("AvailabilityInformation", "");
        }
        YFCElement oAlertElem = super.getXML(docOutput, eTemplate, sFromNode);
        if (!YFCObject.isVoid(oAvlInfoTemplateElem)) {
            YFCElement oAvlInvTemplateElem = oAvlInfoTemplateElem
                    .getChildElement("AvailableInventory");
            // The attribute is parsed back to an element and removed, so the output carries the
            // element and not the raw string.
            YFCElement oAvlInfoElem = getAvailabilityInfoElement(oAlertElem);
            if (!YFCObject.isVoid(oAvlInfoElem)) {
                for (YFCElement aElement : oAvlInfoElem.getChildren())
                    writeAvailabileInventoryXML(aElement, oAvlInvTemplateElem);
                // Each child is trimmed to the AvailableInventory template before the element is
                // imported under the alert.
                oAlertElem.importNode(oAvlInfoElem);
            }
        }
        return oAlertElem;
    }

    /**
     * Removes from one entry each of the four attributes that the template does not list; a null
     * or attribute-less template keeps them all.
     */
    private void writeAvailabileInventoryXML(YFCElement aElement,
            YFCElement eTemplate) {
        YFCElement eRoot = aElement;

        boolean includeAll = false;
        Map amap = eTemplate == null ? null : eTemplate.getAttributes();
        if (amap == null || amap.size() == 0)
            includeAll = true;
        if (!includeAll && !eTemplate.hasAttribute("AvailableQuantity"))
            eRoot.removeAttribute("AvailableQuantity");
        if (!includeAll && !eTemplate.hasAttribute("IsOnhand"))
            eRoot.removeAttribute("IsOnhand");
        if (!includeAll && !eTemplate.hasAttribute("MaxShipDate"))
            eRoot.removeAttribute("MaxShipDate");
        if (!includeAll && !eTemplate.hasAttribute("EffectiveUntilDate"))
            eRoot.removeAttribute("EffectiveUntilDate");
    }

    /**
     * Returns null when the attribute is void; parse failures are rethrown wrapped in
     * YFCException.
     */
    private static YFCElement getAvailabilityInfoElement(YFCElement eRoot) {
        YFCElement avlElem = null;
        YFCElement rtnElem = null;
        if (!YFCObject.isVoid(eRoot.getAttribute("AvailabilityInformation"))) {
            try {
                String sAvlXml = eRoot.getAttribute("AvailabilityInformation");
                avlElem = (YFCDocument.parse(sAvlXml)).getDocumentElement();
                rtnElem = avlElem;
                eRoot.removeAttribute("AvailabilityInformation");
                return rtnElem;
            } catch (SAXException e) {
                throw new YFCException(e);
            } catch (IOException e) {
                throw new YFCException(e);
            }
        } else
            return null;
    }
}

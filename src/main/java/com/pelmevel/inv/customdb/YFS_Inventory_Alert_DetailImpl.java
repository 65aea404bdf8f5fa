/*
 * An inventory alert detail entity whose quantities are capped and whose persistence goes through
 * the inventory alert transaction cache instead of direct database calls. Insert-without-key and
 * update both upsert this detail in that cache, and delete passes it to the cache as a one-element
 * list. getXML adds ProcureFromAlertDetails children from the same cache when the template asks
 * for them.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Alert_Detail;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.ArrayList;

public class YFS_Inventory_Alert_DetailImpl extends YFS_Inventory_Alert_Detail {
    public YFS_Inventory_Alert_DetailImpl() {
        super();
    }
  
    @Override
    public void setAvailable_Quantity(double aValue) {
        // Values at or above 9.9999999999999E09 are clamped to it, e.g. 2.0E10 is stored as
        // 9.9999999999999E09; smaller values pass unchanged.
        if(aValue >= 9.9999999999999E09) 
            aValue = 9.9999999999999E09;
        super.setAvailable_Quantity(aValue);
    }
    
    @Override
    public void setProcured_Qty(Double aValue) {
        // Null passes through, and the null check comes first so the comparison never unboxes
        // null.
        if(null != aValue && aValue >= 9.9999999999999E09) 
            aValue = 9.9999999999999E09;
        super.setProcured_Qty(aValue);
    }

    @Override
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
        YFCElement oXML = super.getXML(doc, template, elementName);
        // Procured-from details are added only when the template has ProcureFromAlertDetails with
        // a ProcureFromAlertDetail child, and that inner element is the template for each one.
        if (null != template) {
            YFCElement tmpProcureFromDetailList = template.getChildElement("ProcureFromAlertDetails");
            if (null != tmpProcureFromDetailList) {
                YFCElement tmpProcureFromDetail = tmpProcureFromDetailList.getChildElement("ProcureFromAlertDetail");
                if (null != tmpProcureFromDetail) {
                    YFCElement outList = oXML.createChild("ProcureFromAlertDetails");
                    // The DB context is cast to YFSContext to reach the cache.
                    YFSContext ctx = (YFSContext) getDBContext();
                    for (YFS_Inventory_Alert_Detail other :
                            OMPFactory.getCache(ctx).getInventoryAlertTransactionCache(ctx).
                                    getProcuredFromAlertDetails(this)) {
                        YFCElement elemOther =
                            other.getXML(doc, tmpProcureFromDetail, "ProcureFromAlertDetail");
                        outList.appendChild(elemOther );
                    }
                }
            }
        }
        return oXML;
    }

    /**
     * No key is generated; this object is handed to the cache upsert as it stands.
     */
    public void insertNoKeyGen() {
        OMPFactory.getCache((YFSContext) getDBContext()).getInventoryAlertTransactionCache(
            (YFSContext) getDBContext()).upsertInventoryAlertDetail(this);
    }
    
    public void update() {
        OMPFactory.getCache((YFSContext) getDBContext()).getInventoryAlertTransactionCache(
            (YFSContext) getDBContext()).upsertInventoryAlertDetail(this);
    }
    
    public void delete() {
        ArrayList list = new ArrayList();
        list.add(this);
        OMPFactory.getCache((YFSContext) getDBContext()).getInventoryAlertTransactionCache(
            (YFSContext) getDBContext()).deleteInventoryAlertDetails(list);
    }
}

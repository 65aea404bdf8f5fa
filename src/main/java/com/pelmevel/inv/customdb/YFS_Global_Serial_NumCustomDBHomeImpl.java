/*
 * Looks up one serial record. The serial number, item, unit of measure, inventory organization and
 * product class are packed into a Serial element. That element goes to the global serial manager
 * obtained from the inventory factory, whose result is returned unchanged.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Global_Serial_Num;
import com.pelmevel.shared.dbi.YFS_Global_Serial_NumCustomDBHome;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSGlobalSerialManagerIntrfc;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

/**
 * This class serves as entry point for the Global serial Table queries
 */
public class YFS_Global_Serial_NumCustomDBHomeImpl implements YFS_Global_Serial_NumCustomDBHome {

    public YFS_Global_Serial_NumCustomDBHomeImpl () {
        super();
    }

    public YFS_Global_Serial_Num getSerialRecordForInventoryItemAndSerial( YFSContext ctx, String sSerialNo, 
    													   String sItemId, String sUOM, String sInventoryOrg, 
    													   String sProductClass )
    {
        YFSGlobalSerialManagerIntrfc oGlobalSerialManager = INVFactory.getInstance().getGlobalSerialManager();
        // The manager takes its keys as an element, not as separate arguments.
        YFCElement serialElement = prepareSerialElement(sSerialNo, sItemId, sUOM, sInventoryOrg, sProductClass);
        
        return oGlobalSerialManager.getSerialNum(ctx, serialElement, false);
    }

	/**
	 * Builds a standalone Serial document. The inventory organization goes into the
	 * OrganizationCode attribute, and each other value goes into an attribute of its own.
	 */
	private YFCElement prepareSerialElement(String sSerialNo, String sItemId, String sUOM, String sInventoryOrg, String sProductClass) {
		YFCDocument doc = YFCDocument.createDocument("Serial");
		YFCElement elem = doc.getDocumentElement();
		elem.setAttribute("SerialNo", sSerialNo);
		elem.setAttribute("ItemID", sItemId);
		elem.setAttribute("UnitOfMeasure", sUOM);
		elem.setAttribute("OrganizationCode", sInventoryOrg);
		elem.setAttribute("ProductClass", sProductClass);
		return elem;
	}
}

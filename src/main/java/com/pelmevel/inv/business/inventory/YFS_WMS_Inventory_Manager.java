/*
 * Reads warehouse inventory-upload interface rows of type STKU and turns each into supply
 * adjustments. getInfcRecords builds a WHERE clause that filters on processed-flag status,
 * interface type, warehouse and an optional resume point, then lists the matching rows through the
 * table home. updateInventory re-selects one row for update and wraps it with the interface
 * defaults in YFSWMSGlobalInventory. It then builds the inventory key struct and posts separate
 * ONHAND and HELD adjustments through YFSInventoryUpdateImpl. The unprocessed and processed flag
 * characters are instance state loaded from system rules by GetINFC_RCDFromDataBase, which both
 * the query builder and the row updater call before using them.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.dblaypgm.YFS_Infc_Upld_Tab_1;
import com.pelmevel.yfs.dblaypgm.YFS_Infc_Upld_Tab_1DBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.StringHolder;

public class YFS_WMS_Inventory_Manager implements YFSDatabaseTypes, YFSStatusDefns, YFSConsts, YFSErrors, YFSAPILiterals, YFSTransactionEvents, YFSRulesDefn {

	private String _sClassName = "YFS_WMS_Inventory_Manager";
	private static int MAX_INFC_UPLD_RECS = 100;
	/**
	 * The error flag is a fixed character, unlike the other two flags, which come from system
	 * rules.
	 */
	private static char INFC_RCD_ERROR = '8';

	private static String INTERFACE_TYPE_INVENTORY_UPLOAD = "STKU";
	private char INFC_RCD_UNPROCESSED;
	private char INFC_RCD_PROCESSED;
	/**
	 * These are the only status values getInfcRecordsWhereClause accepts; any other value raises
	 * YFS10190 with the value attached.
	 */
	private static final String YFS_ARG_STATUS_UNPROCESSED	= "UNPROCESSED";
	private static final String YFS_ARG_STATUS_ERROR	    = "ERROR";
	private static final String YFS_ARG_STATUS_BOTH		    = "BOTH";

	private static String className = YFS_WMS_Inventory_Manager.class.getName();
	// Get category
	private static YFCLogCategory cat = YFCLogCategory.instance(className);
	public static String getInterfaceType(){
		return INTERFACE_TYPE_INVENTORY_UPLOAD;
	}

	
	/**
	 * Defaults the status filter to unprocessed rows only.
	 */
	public List getInfcRecords(YFSContext oEnv, String sShipNode, int iNumRecs, YFS_Infc_Upld_Tab_1 oInfcUpldRec) {
		
		return getInfcRecords(oEnv, sShipNode, iNumRecs, oInfcUpldRec, YFS_ARG_STATUS_UNPROCESSED);
	}
	
	
	/**
	 * The query text ends with an ORDER BY on warehouse, type, timestamp and sequence, so the rows
	 * come back in that order.
	 */
	public List getInfcRecords(YFSContext oEnv, String sShipNode, int iNumRecs, YFS_Infc_Upld_Tab_1 oInfcUpldRec,
			String sStatus) {
		
		String sQry = getInfcRecordsWhereClause(oEnv, sShipNode, oInfcUpldRec, sStatus);
		
		// Fetch required number of inventory upload interface records
		List colInfcUpldTab = YFS_Infc_Upld_Tab_1DBHome.getInstance().listWithWhere(oEnv, sQry, sShipNode, iNumRecs);

		return colInfcUpldTab;
	}


	public String getInfcRecordsWhereClause(YFSContext oEnv, String sShipNode, YFS_Infc_Upld_Tab_1 oInfcUpldRec,
			String sStatus) {	
		// Get Interface_Seq_Timestamp from oInfcUpldRec passed in
		
		StringBuffer Qry = new StringBuffer();
		// Determine where records have to be selected from; quotes are doubled for the SQL literal
		String Whse;
		// A null ship node makes StringBuffer append the text "null", giving WHSE = 'null'. A
		// single quote is doubled, so O'Hare becomes O''Hare inside the literal.
		Whse = sShipNode == null ? null : sShipNode.replace("'", "''");

		// To get the correct interface flag set
		this.GetINFC_RCDFromDataBase(oEnv);

		// Inventory upload interface records
		if (YFCUtils.equals(sStatus,YFS_ARG_STATUS_UNPROCESSED)) {
			// Unprocessed records only
			Qry.append(" WHERE PROCESSED_FLAG = '" + INFC_RCD_UNPROCESSED + "'");
		} else if (YFCUtils.equals(sStatus,YFS_ARG_STATUS_ERROR)) {
			// Error records only
			Qry.append(" WHERE PROCESSED_FLAG = '" + INFC_RCD_ERROR + "'");
		} else if (YFCUtils.equals(sStatus,YFS_ARG_STATUS_BOTH)) {
			// Unprocesed and Error records
			Qry.append(" WHERE ( PROCESSED_FLAG = '" + INFC_RCD_UNPROCESSED + "'");
			Qry.append(" OR PROCESSED_FLAG = '" + INFC_RCD_ERROR + "' )");
		} else {
			
			YFCException ex = new YFCException("YFS10190");
			ex.setAttribute("Status", sStatus);
			throw ex;
		}

		// The interface type and warehouse are always appended after the status predicate.
		Qry.append(" AND INTERFACE_TYPE = '").append(INTERFACE_TYPE_INVENTORY_UPLOAD).append("'");
		Qry.append(" AND WHSE = '").append(Whse).append("'");
		
		if (oInfcUpldRec != null) {
			YTimestamp tTranTime = oInfcUpldRec.getTran_Time_Stamp();
			long lSeqNo = oInfcUpldRec.getSeq_No();

			
			// The resume point applies only when the record carries a timestamp; a sequence number
			// without a timestamp adds no filter.
			if (!YFCCommon.isVoid(tTranTime)) {
				//get timestamp in SQL format
				String sTranTimeStampSqlFmt = YFCCommon.formatTimestampForSQL(tTranTime);

				// Example: a timestamp T with sequence 5 selects rows after T, plus rows at T with
				// sequence 6 or higher. A sequence of 0 or less selects every row at or after T
				// instead.
				if (lSeqNo > 0) {
					// get all records with Tran time stamp equal to given value and sequence number higher than the given value, or with timestamp higher than the given value
					Qry.append(" AND ((TRAN_TIME_STAMP > " + sTranTimeStampSqlFmt + ")" );
					Qry.append(" OR (TRAN_TIME_STAMP = " + sTranTimeStampSqlFmt);
					Qry.append(" AND SEQ_NO > " + lSeqNo + "))");
				} else {	
					// get all records with Tran time stamp equal to or higher than the given value
					Qry.append(" AND TRAN_TIME_STAMP >= " + sTranTimeStampSqlFmt);
				}
			}
		}
		// This sort order matches the timestamp-then-sequence resume predicate above.
		Qry.append(" ORDER BY WHSE,  INTERFACE_TYPE,TRAN_TIME_STAMP, SEQ_NO");
		cat.debug("Qry is:"+Qry.toString());
		return Qry.toString();
	}
	
	
	/**
	 * The passed record is replaced by the row read back by primary key, so the adjustment uses
	 * the stored values rather than the caller's copy.
	 */
	public void updateInventory(YFSContext oEnv, YFS_Infc_Upld_Tab_1 oInfcUpldRec,  Map colInterfaceDefaults) {
		GetINFC_RCDFromDataBase(oEnv);
		YFSWMSGlobalInventory oWMSGlobalInventory ;
		
		// Get primary key fields from passed in object
		Long seqno = new Long(oInfcUpldRec.getSeq_No());
		// Select for update here the row being updated. Maintain consistency.
		oInfcUpldRec =
			YFS_Infc_Upld_Tab_1DBHome.getInstance().selectWithPKForUpd(
				oEnv,
				oInfcUpldRec.getWhse(),
				oInfcUpldRec.getInterface_Type(),
				oInfcUpldRec.getTran_Time_Stamp(),
				seqno,
				oInfcUpldRec.getWhse());

		// Create a WMSGlobalInventory Object for performing required functions
		oWMSGlobalInventory = new YFSWMSGlobalInventory(oInfcUpldRec, colInterfaceDefaults);

		updateInventory( oEnv, oWMSGlobalInventory);

	}
	/**
	 * Each call re-reads both flags from the INVENTORYCHANGE system rules, using a blank
	 * enterprise code and the keys PROCESSED_YFS and UNPROCESSED_YFS.
	 */
	public void GetINFC_RCDFromDataBase(YFSContext oEnv) {
		int MaxRecs = 100;
		int NumRecs = 0;
		ArrayList Len = new ArrayList();
		ArrayList nullable = new ArrayList();
		YFCDataBuf dummy = new YFCDataBuf();
		StringHolder sValue1 =new StringHolder();
		StringHolder sValue2 =new StringHolder();
		
		dummy.append("EnterpriseCode"," ");
		try
		{
			YFSRuleManager.getSystemRules(oEnv,
      								dummy, 
      								"INVENTORYCHANGE",
      								"PROCESSED_YFS",
      								sValue1); 
		}
		catch (YFCException ex) {
			// A rule lookup failure is rethrown as YFS10051 naming the YFS_Rules table, with the
			// original exception kept as the cause.
			YFCException yex = new YFCException(ex, "YFS10051");
			yex.setAttribute("TableName", "YFS_Rules");
			throw yex;
		}

    // Only the first character of the rule value is used; an empty value makes charAt throw.
    INFC_RCD_PROCESSED = (sValue1.value).charAt(0);

    try
		{
	  		YFSRuleManager.getSystemRules(oEnv,
	  								dummy, 
	  								"INVENTORYCHANGE",
	  								"UNPROCESSED_YFS",
	  								sValue2); 
		}
		catch (YFCException ex) {
			YFCException yex = new YFCException(ex, "YFS10051");
			yex.setAttribute("TableName", "YFS_Rules");	
			throw yex;
		}

		INFC_RCD_UNPROCESSED = sValue2.value.charAt(0);

	}	
     //-------------------------------------------------------------
	/** Method: updateInventory
	 *  Description: Update the inventory based on the transaction type
	 * @param oEnv
	 * @param tmpinv
	 * */
	void updateInventory(YFSContext oEnv, YFSWMSGlobalInventory tmpinv) {
		YFS_INVENTORY_MAIN_STRUCT oInv;
		
		// One key struct is built and shared by both adjustments below.
		oInv = getInvStruct(oEnv, tmpinv);
		
		// Zero changes are skipped. When both changes are nonzero, two adjustments are posted,
		// ONHAND first and then HELD.
		if (tmpinv.getChange_On_Hand_Shippable_Qty() != 0)
			adjustInventory(oEnv, tmpinv, oInv, "ONHAND");
		
		if (tmpinv.getChange_On_Hand_Held() != 0)
			adjustInventory(oEnv, tmpinv, oInv, "HELD");
		return ;

	}
	
	void adjustInventory(YFSContext oEnv, YFSWMSGlobalInventory tmpinv, YFS_INVENTORY_MAIN_STRUCT oInv,
			String sSupplyType) {
		YFS_INVENTORY_UPDATE_STRUCT stUpd;
		YFS_Inventory_Supply oSupply = getSupply(oEnv, tmpinv, oInv, sSupplyType);

		try {			
			// Call to BackEnd API

			stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
			stUpd.oInv = oInv;
			stUpd.sShipNode = tmpinv.getShipNode();
			stUpd.sAdjustmentType = "ADJUSTMENT";
			stUpd.dQuantity = oSupply.getQuantity();

			// The sign picks the direction. A positive change such as 4 is added to the supply,
			// while -3 is flipped to 3 and taken from the supply. Zero never gets here from
			// updateInventory.
			if (stUpd.dQuantity > 0) {
				stUpd.oPassedToSupply = oSupply;
				stUpd.oPassedToTagInfo = oSupply.getTag();
			} else {
				stUpd.dQuantity = (-1) * stUpd.dQuantity;
				stUpd.oPassedFromSupply = oSupply;
				stUpd.oPassedFromTagInfo = oSupply.getTag();
			}

			stUpd.sAuditReference1 = tmpinv.getReference_Field_1();
			stUpd.sAuditReference2 = tmpinv.getReference_Field_2();
			stUpd.sAuditReference3 = tmpinv.getReference_Field_3();
			stUpd.sAuditReference4 = tmpinv.getReference_Field_4();

			stUpd.sTranCode = tmpinv.getReference_Field_4();

			stUpd.sAuditReference5 = tmpinv.getReference_Field_5();

			stUpd.sReasonCode = tmpinv.getReasonCode();
			stUpd.sReasonText = tmpinv.getReasonText();

			YFSInventoryUpdateImpl.getInstance().adjustInventory(oEnv, stUpd);

		} catch (Exception exce) {
			YFCException yfcex = new YFCException(exce);
			yfcex.setAttribute("CalledFunctionNameName",
					"YFSInventoryManager:AdjustGlobalInventory");
			yfcex.setAttribute("ShipNode", tmpinv.getShipNode());
			yfcex.setAttribute("ItemID", tmpinv.getItem_Id());
			yfcex.setAttribute("UOM", tmpinv.getUOM());
			yfcex.setAttribute("ProductClass", tmpinv.getProduct_Class());
			yfcex.setAttribute("OnHandQty", String.valueOf(tmpinv
					.getChange_On_Hand_Shippable_Qty()));
			yfcex.setAttribute("OnHandHeldQty", String.valueOf(tmpinv
					.getChange_On_Hand_Held()));
			throw yfcex;
		}
	}
	
	/**
	 * The quantity is set only for ONHAND or HELD; for any other supply type it stays at whatever
	 * newInstance gave it.
	 */
	YFS_Inventory_Supply getSupply(YFSContext oEnv, YFSWMSGlobalInventory tmpinv,
			YFS_INVENTORY_MAIN_STRUCT oInv, String sSupplyType) {
		YFS_Inventory_Supply oSupply;
		oSupply = YFS_Inventory_Supply.newInstance(oEnv);

		oSupply.setShipnode_Key(tmpinv.getShipNode());
		oSupply.setSupply_Type(sSupplyType);
		if (YFCUtils.equals(sSupplyType,"ONHAND")) {
			oSupply.setQuantity(tmpinv.getChange_On_Hand_Shippable_Qty());
		}
		if (YFCUtils.equals(sSupplyType,"HELD")) {			
			oSupply.setQuantity(tmpinv.getChange_On_Hand_Held());
		}

		oSupply.setAvailability_Type("TRACK");
		return oSupply;
	}

	/**
	 * Builds the item/product class/UOM/ship node key for the adjustment. The ship node's owner
	 * becomes the organization code, and the empty item organization of this fresh struct is
	 * filled with that same code.
	 */
	YFS_INVENTORY_MAIN_STRUCT getInvStruct(YFSContext oEnv, YFSWMSGlobalInventory tmpinv) {
		YFS_Ship_Node oShipNode;
		YFS_INVENTORY_MAIN_STRUCT oInv;
		
		oInv = new YFS_INVENTORY_MAIN_STRUCT();
		oInv.sItemId = tmpinv.getItem_Id();
		oInv.sProductClass = tmpinv.getProduct_Class();
		oInv.sUOM = tmpinv.getUOM();
		oInv.sShipNode = tmpinv.getShipNode();
		oShipNode = YFSAvailabilityManagerImpl.getInstance().getShipNode(oEnv, oInv, tmpinv.getShipNode());
		//OrganizationCode
		oInv.sOrganizationCode = oShipNode.getOwner_Key();
		if ( YFCUtils.isVoid(oInv.sItemOrganizationCode) )
			oInv.sItemOrganizationCode = oInv.sOrganizationCode;
		
		// Get Inventory Item Key
		oInv.oInventoryItem = YFSAvailabilityManagerImpl.getInstance().getInventoryItem(oEnv, oInv );
		// When no inventory item is found, the key is set to an empty string rather than left
		// null.
		if (oInv.oInventoryItem != null)
			oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
		else
			oInv.sInventoryItemKey = "";
		return oInv;
	}
	
} //End of YFS_WMS_Inventory_Manager class

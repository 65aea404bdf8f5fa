package com.pelmevel.inv.agent;

import com.pelmevel.shared.dbclasses.YFS_Classification_Consumption_Pattern_DetailDBHome;
import com.pelmevel.shared.dbclasses.YFS_Classification_Consumption_Pattern_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YFS_Classification_PurposeDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Org_RelationshipDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Ownership_Transfer_RecordDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Consumption_Pattern_DetailDBHome;
import com.pelmevel.shared.dbclasses.YFS_Item_Consumption_Pattern_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ownership_Transfer_SummaryDBHome;
import com.pelmevel.shared.dbi.YFS_Classification_Consumption_Pattern_Detail;
import com.pelmevel.shared.dbi.YFS_Classification_Purpose;
import com.pelmevel.shared.dbi.YFS_Inventory_Org_Relationship;
import com.pelmevel.shared.dbi.YFS_Inventory_Ownership_Transfer_Record;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Consumption_Pattern_Detail;
import com.pelmevel.shared.dbi.YFS_Ownership_Transfer_Summary;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * getJobs builds the message documents that executeJob reads. The fields below are instance state
 * and carry over between calls on the same object.
 */
public class YFSPopulateOwnershipTransferSummaryAgent extends YCPAbstractAgent
{

	private static YFCLogCategory cat =
		YFCLogCategory.instance(YFSPopulateOwnershipTransferSummaryAgent.class.getName());

	/**
	 * Threshold on a single summary row's No_Of_Units. Reaching 1,000,000 or more after a write
	 * triggers reset for that enterprise org, item, UOM and node.
	 */
	double dCriticalQuantity = 1000000;
	/**
	 * Reloaded at the start of each executeJob, with at most 1000 relationship rows read.
	 */
	private List invOrgRelationships;
	/**
	 * Effective-from date of the most recently found consumption pattern header. getHdrDateAndKey
	 * overwrites it on every hit, and reset sets it to the epoch. A summary row modified at or
	 * after this date is updated in place; otherwise insert is called on it.
	 */
	private YDate hdrDate = YDate.newDate();

	/**
	 * Processes one message built by getJobs. It returns without stamping the audit record when
	 * the relationship list is null, or when the from org is in neither org list.
	 */
	public void executeJob(YFSEnvironment env, Document executionMessage)
		throws Exception
	{
		cat.beginTimer("executeJob");
		try
		{
			if (YFCLogManager.verboseEnabled)
			{
				cat.verbose(
					"Parameters:"
						+ YFCLogUtil.toString(env)
						+ ":"
						+ YFCLogUtil.toString(executionMessage));
			}

			// Distinct organization codes on each side of the relationships, in first-seen order.
			// The contains checks keep duplicates out.
			List consumingOrgs = new ArrayList();
			List consumableOrgs = new ArrayList();
			// No condition is appended to the builder, so the relationships are read without a
			// filter, capped at 1000 rows.
			invOrgRelationships =
				 YFS_Inventory_Org_RelationshipDBHome.getInstance().listWithWhere((YFSContext)env,new PLTQueryBuilder(false),1000);
			// When the list is null, the whole job is skipped, including the audit stamp at the
			// end.
			if(!YFCObject.isNull(invOrgRelationships))
			{
				Iterator iter = invOrgRelationships.iterator();
				while(iter.hasNext())
				{
					YFS_Inventory_Org_Relationship oRelationship = (YFS_Inventory_Org_Relationship)iter.next();
					if(!consumingOrgs.contains(oRelationship.getInventory_Organization()))
					{
						consumingOrgs.add(oRelationship.getInventory_Organization());
					}
					if(!consumableOrgs.contains(oRelationship.getConsumable_Inventory_Org()))
					{
						consumableOrgs.add(oRelationship.getConsumable_Inventory_Org());
					}
				}
				cat.debug("consuming Orgs are" + consumingOrgs);
				cat.debug("consumable Orgs are" + consumableOrgs);
			}
			if(!YFCObject.isNull(invOrgRelationships))
			{
			//factor which decides whether summary statistics
			//record should be generated for this record from
			//inventory ownership transfer audit table
			String sStatisticsUpdate = "";

			YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
			cat.debug("Element to execute  " + oExecMessageElem);
			String sFromOrganization = oExecMessageElem.getAttribute("FromOrganization");
			String sToOrganization = oExecMessageElem.getAttribute("ToOrganization");
			String sFromItemId = oExecMessageElem.getAttribute("FromItemId");
			String sToItemId = oExecMessageElem.getAttribute("ToItemId");
			String sFromUOM = oExecMessageElem.getAttribute("FromUOM");
			String sToUOM = oExecMessageElem.getAttribute("ToUOM");
			String sKey = oExecMessageElem.getAttribute("InventoryOwnerTransferRecordKey");
			String sShipNodeKey = oExecMessageElem.getAttribute("ShipNode");
			// Reads the quantity that getJobs wrote with setDoubleAttribute.
			double dQuantity = oExecMessageElem.getDoubleAttribute("Quantity");
			boolean bIsStatisticsUpdateNeeded = true;
				
				if(consumingOrgs.contains(sFromOrganization) && consumableOrgs.contains(sToOrganization))
				{
					bIsStatisticsUpdateNeeded = true;
				
				}
				else if ( consumingOrgs.contains(sToOrganization) && consumableOrgs.contains(sFromOrganization) )
				{
					bIsStatisticsUpdateNeeded = true;
				}
				else
				{
					sStatisticsUpdate = "I";
					bIsStatisticsUpdateNeeded = false;
				}
				if(bIsStatisticsUpdateNeeded )
				{
					List itemConsumptionDtlList = null;
					List classificationConsumptionDtlList = new ArrayList();
			String sEnterpriseInvOrg = "";
			String sConsumedInvOrg = "";
			String sItemId = "";
			String sUOM = "";
			double dQuantityToIncrease = 0;
			
			// Orients the transfer. When the from org consumes, the quantity is negated and the
			// from item and UOM are used. When the from org is consumable, the to side is the
			// enterprise and the quantity stays positive. Example: 50 units from consuming org X
			// to consumable org Y add -50 to the X/Y row. The consuming check wins when an org is
			// in both lists.
			if(consumingOrgs.contains(sFromOrganization))
			{
				sEnterpriseInvOrg = sFromOrganization;
				sConsumedInvOrg = sToOrganization;
				sItemId = sFromItemId;
				sUOM = sFromUOM;
				dQuantityToIncrease = -1*dQuantity;
			}
			else if(consumableOrgs.contains(sFromOrganization))
			{
				sEnterpriseInvOrg = sToOrganization;
				sConsumedInvOrg = sFromOrganization;
				sItemId = sToItemId;
				sUOM = sToUOM;
				dQuantityToIncrease = dQuantity;
			}
			else
			{
				// Its statistics flag is left as it was, because updateTransferAuditTable is never
				// reached.
				cat.debug("Flow reached a point ,it should ideally not have gone into");
				return;
			}
			cat.debug("Enterprise InvOrg" + sEnterpriseInvOrg);
			cat.debug("Consumed InvOrg" + sConsumedInvOrg);
			cat.debug("ItemId" + sItemId);
			cat.debug("UOM" + sUOM);
			cat.debug("QuantityToIncrease" + dQuantityToIncrease);
			double dUpdatedNewQuantity = dQuantityToIncrease;
			String sHdrKey = "";
			// Finds the latest item-level header effective on the database date. getHdrDateAndKey
			// also moves hdrDate to that header's effective date, which updateSummaryTable then
			// compares against.
			String sQuery = getSqlQueryForItemConsumptionHeaderTable(
					(YFSContext) env,
					sEnterpriseInvOrg,
					sItemId,
					sUOM,
						sShipNodeKey);
			 sHdrKey =
				getHdrDateAndKey(
					(YFSContext) env,
					sQuery,
					YFS_Item_Consumption_Pattern_HeaderDBHome.getInstance());			
			
			// An empty key means there is no item-level header, so classification-level
			// configuration is tried instead.
			if(!YFCUtils.isVoid(sHdrKey))
			{
			PLTQueryBuilder bldr = getItemConsmptnPatternDtlWC(sHdrKey);
			itemConsumptionDtlList = YFS_Item_Consumption_Pattern_DetailDBHome.getInstance().listWithWhere((YFSContext)env,bldr,1000);
			// Only a detail naming the consumed org leads to a summary write, and the loop does
			// not stop at the first match. If details exist but none names the consumed org, the
			// flag stays empty and the fallback below is skipped, because this list holds rows.
			if(!YFCCommon.isVoid(itemConsumptionDtlList) && itemConsumptionDtlList.size() > 0 )
			{
				cat.debug("Configuration found at item level");
				for (int i = 0; i < itemConsumptionDtlList.size(); i++)
				{
					YFS_Item_Consumption_Pattern_Detail itemConsumptionDtl =
						(YFS_Item_Consumption_Pattern_Detail) (YFS_Item_Consumption_Pattern_Detail) itemConsumptionDtlList.get(
							i);
					if (itemConsumptionDtl
						.getConsumable_Inventory_Org()
						.equals(sConsumedInvOrg))
					{
						updateSummaryTable(
							env,sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,dQuantityToIncrease,sShipNodeKey,consumableOrgs);
						 sStatisticsUpdate = "Y";
					}
				}
			}
			else
			{
				// The item header has no detail rows, so classification configuration decides. The
				// helper adds any classification details it finds into
				// classificationConsumptionDtlList, and the fallback test below reads that list.
				sStatisticsUpdate =
					updateSummaryTableIfConfiguredAtClassificationLevel(
						env,
						sEnterpriseInvOrg,
						sItemId,
						sUOM,
						sShipNodeKey,
						sConsumedInvOrg,
						dQuantityToIncrease,
						classificationConsumptionDtlList,consumableOrgs);
			}
			}
			else
			{
				// There is no item header at all, so the same classification attempt as above
				// runs.
				sStatisticsUpdate =
				updateSummaryTableIfConfiguredAtClassificationLevel(env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey,sConsumedInvOrg,dQuantityToIncrease,classificationConsumptionDtlList,consumableOrgs);
			}
			
			// This runs only when neither item nor classification detail rows were found. The
			// helper fills the classification list, and the test also checks whether the
			// classification path already updated.
			if (YFCCommon.isVoid(itemConsumptionDtlList)
				&& YFCCommon.isVoid(classificationConsumptionDtlList)
				&& !"Y".equals(sStatisticsUpdate))
			{
				// The newest summary row for this exact enterprise org, consumed org, item, UOM
				// and node simply accumulates. This path never compares the row with hdrDate.
				List colStatisticsRecs = getStatisticsRecordToUpdate((YFSContext)env,sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,sShipNodeKey,true);
				
				if (!YFCCommon.isVoid(colStatisticsRecs) && colStatisticsRecs.size() != 0)
				{
					YFS_Ownership_Transfer_Summary oSummary =
						(YFS_Ownership_Transfer_Summary) colStatisticsRecs.get(0);
					oSummary.setNo_Of_Units(oSummary.getNo_Of_Units() + dQuantityToIncrease);
					oSummary.update();
					sStatisticsUpdate = "Y";
					// Per-row threshold check. reset then rebalances the rows of every consumed
					// org for this enterprise org, item, UOM and node.
					if (oSummary.getNo_Of_Units() >= dCriticalQuantity)
					{
						cat.debug("Inside reset");
						reset(
							env,
							sEnterpriseInvOrg,
							sConsumedInvOrg,
							sItemId,
							sUOM,
							sShipNodeKey,consumableOrgs);
					}
				}
				else
				{
					cat.debug(
						"Inserting new record as there is no configuration at item or classification level");
						// First transfer for this combination. The row starts at the signed
						// quantity, which can be negative.
						YFS_Ownership_Transfer_Summary oSummary = YFS_Ownership_Transfer_Summary.newInstance((YFSContext) env);
						oSummary.setConsumed_Inventory_Org(sConsumedInvOrg);
						oSummary.setInventory_Organization(sEnterpriseInvOrg);
						oSummary.setItem_ID(sItemId);
						oSummary.setUom(sUOM);
						oSummary.setNo_Of_Units(dQuantityToIncrease);
						oSummary.setNode(sShipNodeKey);
						oSummary.insert();
					sStatisticsUpdate = "Y";
					if (oSummary.getNo_Of_Units() >= dCriticalQuantity)
					{
						cat.debug("Inside reset");
						reset(
							env,
							sEnterpriseInvOrg,
							sConsumedInvOrg,
							sItemId,
							sUOM,
							sShipNodeKey,consumableOrgs);
					}
				}
			}
		
			}
			if (sStatisticsUpdate.equals("Y"))
			{
				cat.debug(
					"Record updated in summary table.Is stats update flag is Y now");
			}
			else
			{
				cat.debug(
					"Record not updated in summary table as Is stats update flag is"
						+ sStatisticsUpdate);
			}
			//record the statistics update flag on the
			//inventory ownership transfer audit record
			updateTransferAuditTable(env, sStatisticsUpdate, sKey);
			}
		}
		finally
		{
			if (YFCLogUtil.isTimerEnabled())
			{
				cat.endTimer("executeJob");
			}
		}
		
	}
	/**
	 * Where clause that selects all item consumption detail rows under one header key.
	 */
	PLTQueryBuilder getItemConsmptnPatternDtlWC(String sHdrKey)
	{
		PLTQueryBuilder qBldr =  new PLTQueryBuilder(YFS_Item_Consumption_Pattern_DetailDBHome.getInstance());
		qBldr.appendString("ITEM_CNSPTN_PTTN_HDR_KEY","=",sHdrKey);
		return qBldr;
	}
	/**
	 * Tries classification-level configuration. It returns Y after the first detail whose
	 * consumable org equals the consumed org has been written. It returns an empty string when
	 * there is no classification, no effective header, no details or no matching detail.
	 */
	private String updateSummaryTableIfConfiguredAtClassificationLevel(
		YFSEnvironment env,
		String sEnterpriseInvOrg,
		String sItemId,
		String sUOM,
		String sShipNodeKey,
		String sConsumedInvOrg,
		double dQuantityToIncrease,
		List classificationConsumptionDtlList, List consumableOrgs)
	{
		String sStatisticsUpdate;
		String sQuery = getSqlForClassificationCnsptnHdrTable((YFSContext)env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);
		if(!YFCUtils.isVoid(sQuery))
  		{
		String sHdrKey = getHdrDateAndKey((YFSContext)env,sQuery,YFS_Classification_Consumption_Pattern_HeaderDBHome.getInstance());
  	
  		if(!YFCUtils.isVoid(sHdrKey))
  		{ 
		PLTQueryBuilder bldr = getClassificationConsmptnPatternDtlWC(sHdrKey);
		// The rows go into the caller's list rather than a new one, so executeJob can tell details
		// that were found but unmatched from no details at all.
		classificationConsumptionDtlList.addAll(YFS_Classification_Consumption_Pattern_DetailDBHome.getInstance().listWithWhere((YFSContext)env,bldr,1000));
		if (!YFCCommon.isVoid(classificationConsumptionDtlList) && classificationConsumptionDtlList.size() != 0)
			{
				cat.debug("Configuration found at classification level");
				for (int j = 0; j < classificationConsumptionDtlList.size(); j++)
				{
					YFS_Classification_Consumption_Pattern_Detail classificationCnsptnDtl =
						(YFS_Classification_Consumption_Pattern_Detail) classificationConsumptionDtlList.get(
							j);
					if (classificationCnsptnDtl
						.getConsumable_Inventory_Org()
						.equals(sConsumedInvOrg))
					{
					
						updateSummaryTable(
							env,sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,dQuantityToIncrease,sShipNodeKey,consumableOrgs);
						sStatisticsUpdate = "Y";
						return sStatisticsUpdate;
					}
				}
			}
  	
  		}
  	
  		}
		return "";
	}
	
	/**
	 * Writes one transfer into the newest summary row for the exact enterprise org, consumed org,
	 * item, UOM and node. It relies on the hdrDate left by the header lookup that chose this
	 * configuration.
	 */
	private void updateSummaryTable(
		YFSEnvironment env,
		String sEnterpriseInvOrg,
		String sConsumedInvOrg,
		String sItemId,
		String sUOM,
		double dQuantityToIncrease,
		String sShipNodeKey,List consumableOrgs)
	{
		List colTransferSummaryRecords =getStatisticsRecordToUpdate((YFSContext)env,sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,sShipNodeKey,true);
		YFS_Ownership_Transfer_Summary oTransferSummary;
	if(!YFCCommon.isVoid(colTransferSummaryRecords) && colTransferSummaryRecords.size() > 0)
	{
		 oTransferSummary = (YFS_Ownership_Transfer_Summary)colTransferSummaryRecords.get(0);
		 
				// A row modified at or after the header's effective date belongs to the current
				// configuration and accumulates. For an older row, counting restarts: its units
				// are replaced by this transfer's quantity and insert is called. Example: a row at
				// 400, modified before a header effective today, receives +30 and ends at 30, not
				// 430.
				if(oTransferSummary.getModifyts().getTime() >= hdrDate.getTime())	
		 		{
		 		 oTransferSummary.setNo_Of_Units(oTransferSummary.getNo_Of_Units() + dQuantityToIncrease);
		 		 	oTransferSummary.update();									 		
			 	}
				else
				{
					oTransferSummary.setNo_Of_Units(dQuantityToIncrease);
					oTransferSummary.insert();
				}		 		 	
	 }
	
		else
		{
			cat.debug("Inserting new record as no matching records found in statistics table corresponding to the configuration at item or classification level");
			 oTransferSummary = YFS_Ownership_Transfer_Summary.newInstance((YFSContext) env);
			oTransferSummary.setConsumed_Inventory_Org(sConsumedInvOrg);
			oTransferSummary.setInventory_Organization(sEnterpriseInvOrg);
			oTransferSummary.setItem_ID(sItemId);
			oTransferSummary.setUom(sUOM);
			oTransferSummary.setNo_Of_Units(dQuantityToIncrease);
			oTransferSummary.setNode(sShipNodeKey);
			oTransferSummary.insert();
		}
		// The threshold uses the units just written, so after a restart only the new quantity
		// counts.
		if (oTransferSummary.getNo_Of_Units() >= dCriticalQuantity)
			{
				cat.debug("Inside reset");
				reset(env,sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,sShipNodeKey,consumableOrgs);
			}
	}
	
	/**
	 * Stamps the transfer audit record with the outcome: Y, I, or empty when configuration existed
	 * but nothing was written. It reads at most one row and expects the record for sKey to exist.
	 */
	private void updateTransferAuditTable(YFSEnvironment env,String sStatisticsUpdate,String sKey)
	{
		PLTQueryBuilder bldr = getInventoryOwnershipTransferRecordWC(sKey);
		List oTransferRecords = YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().listWithWhere((YFSContext)env,bldr,1);
		YFS_Inventory_Ownership_Transfer_Record oTransferRecord =(YFS_Inventory_Ownership_Transfer_Record) oTransferRecords.get(0); 

		oTransferRecord.setIs_Statistics_Updated(sStatisticsUpdate);
		oTransferRecord.update();

	}
	
/**
 * Where clause that matches one audit record by its transfer record key.
 */
PLTQueryBuilder getInventoryOwnershipTransferRecordWC(String sKey)
	{
		PLTQueryBuilder qBldr =  new PLTQueryBuilder(YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance());
		qBldr.appendString("INV_OWN_TRANSFER_RCD_KEY","=",sKey);
		return qBldr;
	}
/**
 * Adds a quantity to a given summary row and writes it according to whichever configuration level
 * has an effective header: update when the row is at least as new as hdrDate, insert otherwise.
 * With no header at either level, a fresh row holding only the quantity is inserted. The local
 * dCriticalQuantity hides the field and holds the same value.
 */
private void updateStatisticsSummaryTable(
		YFSEnvironment env,
		YFS_Ownership_Transfer_Summary oTransferSummary,
		double dQuantityToIncrease,
		String sEnterpriseInvOrg,
		String sConsumedInvOrg,
		String sItemId,
		String sUOM,
		String sShipNodeKey,List consumableOrgs)
	{
	double dCriticalQuantity = 1000000;
	double dUpdatedNewQuantity = oTransferSummary.getNo_Of_Units() + dQuantityToIncrease;
	String sHdrKey = "";
	oTransferSummary.setNo_Of_Units(dUpdatedNewQuantity);
	String sQuery = getSqlQueryForItemConsumptionHeaderTable((YFSContext)env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);
	if(!YFCUtils.isVoid(sQuery))
	sHdrKey = getHdrDateAndKey((YFSContext)env,sQuery,YFS_Item_Consumption_Pattern_HeaderDBHome.getInstance());
	if(!YFCUtils.isVoid(sHdrKey))
		{
		cat.debug("Configuration found at item level");
		if(oTransferSummary.getModifyts().getTime() >= hdrDate.getTime())	
 		{
 			oTransferSummary.update();									 		
		 }
		 else
	    {
			oTransferSummary.insert();							
		 }
		}
	else
		{
		// Classification is tried only when no item-level header was found. sHdrKey then carries
		// whichever key was found, so the fresh-row branch below runs only when both levels give
		// nothing.
		String sQuery1 = getSqlForClassificationCnsptnHdrTable((YFSContext)env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);
	if(!YFCUtils.isVoid(sQuery1))
				{
				sHdrKey = getHdrDateAndKey((YFSContext)env,sQuery1,YFS_Classification_Consumption_Pattern_HeaderDBHome.getInstance());
				}
	if(!YFCUtils.isVoid(sHdrKey))
				{
				cat.debug("Configuration found at classification level");
				if(oTransferSummary.getModifyts().getTime() >= hdrDate.getTime())	
		 		{
		 			oTransferSummary.update();											 		
				}
				else
			{
					oTransferSummary.insert();							
			}
				}
		}
			
	if(YFCUtils.isVoid(sHdrKey))
	{
		cat.debug("Inserting new record as there is no configuration at item or classification level");
oTransferSummary = YFS_Ownership_Transfer_Summary.newInstance((YFSContext) env);
		oTransferSummary.setConsumed_Inventory_Org(sConsumedInvOrg);
		oTransferSummary.setInventory_Organization(sEnterpriseInvOrg);
		oTransferSummary.setItem_ID(sItemId);
		oTransferSummary.setUom(sUOM);
		oTransferSummary.setNo_Of_Units(dQuantityToIncrease);
	oTransferSummary.setNode(sShipNodeKey);
	oTransferSummary.insert();
	}
	// The reset test uses the sum computed at the top, whichever write branch ran.
	if (dUpdatedNewQuantity >= dCriticalQuantity)
		{
			cat.debug("Inside reset");
			reset(env,sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,sShipNodeKey,consumableOrgs);
		}
}
/**
 * Rebalances the rows of all consumed orgs for one enterprise org, item, UOM and node against
 * their configured percentage shares. It finds the row whose actual share deviates most from its
 * configured share, derives a logical total from that row, and subtracts each org's configured
 * portion of that total from its row.
 */
private void reset(
		YFSEnvironment env,
	String sEnterpriseInvOrg,
	String sConsumedInvOrg,
	String sItemId,
	String sUOM,String sShipNodeKey,List consumableOrgs)
{
	// Passes false so the query drops the consumed org filter and returns the rows for every
	// consumed org of this enterprise org, item, UOM and node. The whole group is rebalanced
	// together.
	// Without a matching header, the date stays at the epoch, so existing rows are updated.
	hdrDate = YDate.newMutableDate(0L);
	// The rows come newest first, and this order decides ties in the deviation search below.
	List colRecordsEligibleForQuantityReset =getStatisticsRecordToUpdate((YFSContext)env,sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,sShipNodeKey,false);
	
	// getConfiguredPercentage runs its own header lookups. When configuration exists, hdrDate
	// therefore moves from the epoch to the effective date of the header it finds.
	HashMap invOrgAndPercentageShareConfigMap = getConfiguredPercentage((YFSContext)env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey,consumableOrgs);
	Iterator iter = colRecordsEligibleForQuantityReset.iterator();
	// Sum of actual units across all consumed orgs, used as the denominator for each actual share.
	double dTotalConsumed = 0.0;
	while(iter.hasNext())
	{
		YFS_Ownership_Transfer_Summary oSummary = (YFS_Ownership_Transfer_Summary)iter.next();
		dTotalConsumed += oSummary.getNo_Of_Units();
	}
	Iterator iterator = colRecordsEligibleForQuantityReset.iterator();
	double dMaxDeviation = 0.0;
	double dPercentageShareConfiguredWhereMAxDeviationOcurred = 0.0;
	YFS_Ownership_Transfer_Summary oSummaryMaxDeviation = null;
	while(iterator.hasNext())
	{
		YFS_Ownership_Transfer_Summary oSummary = (YFS_Ownership_Transfer_Summary)iterator.next();
	// The value is cast straight from the map, so each summary row's consumed org has to be a key.
	// getConfiguredPercentage seeds every consumable org with zero.
	double dConfigured = (Double) invOrgAndPercentageShareConfigMap.get(oSummary.getConsumed_Inventory_Org());
	cat.debug("percentage configuration for org " + oSummary.getConsumed_Inventory_Org() + "is" + dConfigured);	
	// Actual share in percent. For example, 300 of 1200 units gives 25.
	double realPercentageShare = getPercentage(oSummary.getNo_Of_Units(),dTotalConsumed);
	cat.debug("real Percentage Share for org " + realPercentageShare);	
	double difference = dConfigured - realPercentageShare;
	double deviation = Math.abs(difference);
	cat.debug("Deviation for " + oSummary.getConsumed_Inventory_Org() + " Is " + deviation);	
	// Uses >= so that a later record with an equal deviation replaces an earlier one, and so that
	// a record is chosen even when every deviation is zero. Only records with a non-zero
	// configured share are chosen. If none qualifies, oSummaryMaxDeviation stays null and the
	// step below fails.
	if(deviation >= dMaxDeviation && dConfigured > 0)
	{
		dMaxDeviation = deviation;
		oSummaryMaxDeviation = oSummary;
		dPercentageShareConfiguredWhereMAxDeviationOcurred = dConfigured;
	}
	}
	cat.debug("Maximum deviation is " + oSummaryMaxDeviation);
	// Rescales from the record that deviates most from its configured share: that record's units
	// divided by its configured percentage give the implied total. Example: 300 units configured
	// at 25 percent give 300*100/25 = 1200. The chosen record always has a non-zero configured
	// share.
	double dTotalLogicalConsumption = (oSummaryMaxDeviation.getNo_Of_Units() * 100.0)/dPercentageShareConfiguredWhereMAxDeviationOcurred;
	// Example: A is configured at 60 and B at 40, with A at 700000 and B at 300000 units. Actual
	// shares of 70 and 30 give equal deviations of 10. With B later in the list, the >= test picks
	// B, and the logical total is 300000*100/40 = 750000. A then drops by 450000 to 250000, and B
	// drops by 300000 to 0.
	Iterator i = colRecordsEligibleForQuantityReset.iterator();
	while(i.hasNext())
	{
		YFS_Ownership_Transfer_Summary oSummary = (YFS_Ownership_Transfer_Summary)i.next();
		// An org configured at 0 keeps its units unchanged, because nothing is subtracted.
		double dConfigured = Double.parseDouble(invOrgAndPercentageShareConfigMap.get(oSummary.getConsumed_Inventory_Org()).toString());
		oSummary.setNo_Of_Units(oSummary.getNo_Of_Units() - (dTotalLogicalConsumption*dConfigured)/100);
		 // With hdrDate still at the epoch, every loaded row is updated. When a header was found,
		 // rows older than its effective date are inserted with the reduced units.
		 if(oSummary.getModifyts().getTime() >= hdrDate.getTime())	
		 	{
		 		cat.debug("update will happen as summary record's modifyTs is greater than the timestamp on header date");
					 		oSummary.update();
		 	} 
		 	else
		 	{
		 		cat.debug("insert will happen as summary record's modifyTs is less than the timestamp on header date");
		 		 	oSummary.insert();		
		 	}   
	}
	
	}
/**
 * Lists at most 1000 summary rows, newest Modifyts first, so callers that take element 0 get the
 * most recently changed row. With bConsiderConsumedOrgs false, rows for all consumed orgs are
 * returned.
 */
private List getStatisticsRecordToUpdate(YFSContext oEnv,String sEnterpriseInvOrg,String sConsumedInvOrg,String sItemId,String sUOM,String sShipNodeKey,boolean bConsiderConsumedOrgs)
{
	cat.beginTimer("getStatisticsRecordToUpdate");
	if(YFCLogManager.verboseEnabled)
	{
	   cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv)+ ":" + sEnterpriseInvOrg + ":" + sConsumedInvOrg + ":" + sItemId + ":" + sUOM + ":" + bConsiderConsumedOrgs);
	}
   	PLTQueryBuilder bldr =  getOwnershipTransferSummaryWC(sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,sShipNodeKey,bConsiderConsumedOrgs);
   	cat.debug("Query to obtain summary record for update is" + bldr.getReadableWhereClause());
   	List colTransferSummaryRecords = YFS_Ownership_Transfer_SummaryDBHome.getInstance().listWithWhere(oEnv,bldr,1000);
	cat.endTimer("getStatisticsRecordToUpdate");
   	return colTransferSummaryRecords;
}
	/**
	 * Builds the summary where clause. The node condition is always added here, even for a blank
	 * node, unlike the header queries, which skip a blank node.
	 */
	PLTQueryBuilder getOwnershipTransferSummaryWC(
		String sEnterpriseInvOrg,
		String sConsumedInvOrg,
		String sItemId,
		String sUOM,
		String sShipNodeKey,boolean bConsiderConsumedOrgs)
	{
		PLTQueryBuilder qBldr =
			new PLTQueryBuilder(YFS_Ownership_Transfer_SummaryDBHome.getInstance());
		qBldr.appendString("INVENTORY_ORGANIZATION", "=", sEnterpriseInvOrg);
		qBldr.appendAND();
		if(bConsiderConsumedOrgs)
		{
		qBldr.appendString("CONSUMED_INVENTORY_ORG", "=", sConsumedInvOrg);
		qBldr.appendAND();
		}
		qBldr.appendString("ITEM_ID", "=", sItemId).appendAND();
		qBldr.appendString("NODE","=",sShipNodeKey).appendAND();
		qBldr.appendString("UOM", "=", sUOM);
		qBldr.appendOrderBy(" Modifyts desc");
		return qBldr;
	}
/**
 * Share of d1 in d2 as a percentage. When d2 is zero, Java double division gives NaN or infinity
 * instead of throwing.
 */
private double getPercentage(double d1,double d2)
{
	return (d1/d2) * 100;
}

/**
 * Maps each consumable org to its configured percentage share. Every consumable org from all
 * relationships starts at 0, and item-level details override those values. Classification-level
 * details are used only when item level gives no header or no details. If every value is still
 * zero, each org gets an equal share.
 */
private HashMap getConfiguredPercentage(YFSContext env,String sEnterpriseInvOrg,String sItemId,String sUOM,String sShipNodeKey,List consumableOrgs)
{
	HashMap invOrgAndPercentageShareConfigMap =
	new HashMap();
	
	for (int k = 0; k < consumableOrgs.size(); k++)
	{
		invOrgAndPercentageShareConfigMap.put(consumableOrgs.get(k),new Double(0));
	}
	String sHdrKey = "";
	String sQuery = getSqlQueryForItemConsumptionHeaderTable((YFSContext)env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);
	if(!YFCUtils.isVoid(sQuery))
	sHdrKey = getHdrDateAndKey(env,sQuery,YFS_Item_Consumption_Pattern_HeaderDBHome.getInstance());
	if(!YFCCommon.isVoid(sHdrKey))
	{
	PLTQueryBuilder bldr = getItemConsmptnPatternDtlWC(sHdrKey);
	  	List  itemConsumptionDtlList = YFS_Item_Consumption_Pattern_DetailDBHome.getInstance().listWithWhere(env,bldr,1000);
	  	if(!YFCCommon.isVoid(itemConsumptionDtlList) && itemConsumptionDtlList.size() != 0)
	  	{
	Iterator iter = itemConsumptionDtlList.iterator();
	while(iter.hasNext())
	{
		YFS_Item_Consumption_Pattern_Detail itemCnsptnDtl =(YFS_Item_Consumption_Pattern_Detail)iter.next();
		invOrgAndPercentageShareConfigMap.put(itemCnsptnDtl.getConsumable_Inventory_Org(),new Double(itemCnsptnDtl.getPercentage_Share()));
	}
	  	}
	  	else
	  	{
	  		getPercentageShareaAtClassificationLevel(env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey,invOrgAndPercentageShareConfigMap);
	  	}
	}
	else
	{
		getPercentageShareaAtClassificationLevel(env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey,invOrgAndPercentageShareConfigMap);
	}
	if(bAreAllZero(invOrgAndPercentageShareConfigMap))
	{
		int NoOfConsumableOrgs = consumableOrgs.size();
		// Integer division happens before boxing, so three orgs get 33 each, totalling 99 rather
		// than 100.
		Double defaultPercentageShare = new Double(100/NoOfConsumableOrgs);
			Iterator j = consumableOrgs.iterator();
			while(j.hasNext())
			{
				String sConsumableOrg = (String)j.next();
				invOrgAndPercentageShareConfigMap.put(sConsumableOrg,defaultPercentageShare);
				
			}
	}
	return invOrgAndPercentageShareConfigMap;
}

/**
 * True when every value equals zero according to YFCDoubleUtils.equals. An empty map also gives
 * true.
 */
boolean bAreAllZero(HashMap invOrgAndPercentageShareConfigMap)
{
	Collection colMap = invOrgAndPercentageShareConfigMap.values();
	Iterator iter = colMap.iterator();
	while(iter.hasNext())
	{
		Double d = (Double)iter.next();
		if(!YFCDoubleUtils.equals(d.doubleValue(),0))
		{
			return false;
		}
		
	}
	return true;
}
/**
 * Runs a prebuilt SQL string on the connection for the given entity and reads only the first row.
 * Its HDR_KEY becomes the result, and its EFFECTIVE_FROM_DATE replaces hdrDate. With no row, the
 * result is empty and hdrDate keeps its previous value, which may come from an earlier call on
 * this instance. SQL errors are rethrown as YFCException.
 */
private String getHdrDateAndKey(
	YFSContext env,
	String sQuery,
	YFCEntityDBHome entityDBHome)
{
	Statement stmt = null;
	ResultSet oRs = null;
	String sHdrKey = "";
	try
	{
		stmt =
			YSCExecuteSqlUtil
				.getConnectionForEntity(
					env,
				entityDBHome)
				.createStatement();
		oRs = stmt.executeQuery(sQuery);
		// JDBC getFetchSize reports the fetch size hint, not the number of rows returned.
		cat.debug("size of fetch " + oRs.getFetchSize());
		if(oRs.next())
		{
			sHdrKey = oRs.getString("HDR_KEY");
			hdrDate = YDate.newMutableDate(oRs.getTimestamp("EFFECTIVE_FROM_DATE").getTime());
		}
	}
	catch (SQLException ex)
	{
		YFCException e = new YFCException(ex);
		throw e;
	}
	YFSDBHome.closeStatement(stmt);
	return sHdrKey;
}

/**
 * Builds SQL for the item-level header that is effective now. The outer query filters on
 * enterprise org, item, UOM and, when given, node. It requires EFFECTIVE_FROM_DATE to equal the
 * maximum effective date among headers with the same filters that are not after the database date.
 */
private String getSqlQueryForItemConsumptionHeaderTable(YFSContext env,String sEnterpriseInvOrg,String sItemId,String sUOM,String sShipNodeKey)
{
	YFS_Item_Consumption_Pattern_HeaderDBHome ItemConsDBHome =
		YFS_Item_Consumption_Pattern_HeaderDBHome.getInstance();

	PLTQueryBuilder sSqlBldr = new PLTQueryBuilder(ItemConsDBHome, false);
	  	PLTQueryBuilder sSelectBldr = new PLTQueryBuilder(false);
		sSelectBldr.append(" SELECT ");
		sSelectBldr.append(" ITEM_CNSPTN_PTTN_HDR_key as HDR_KEY, ");
		sSelectBldr.append(" EFFECTIVE_FROM_DATE");
		sSelectBldr.append(" FROM YFS_ITEM_CNSPTN_PTTN_HDR ");
	PLTQueryBuilder sWhereBldr = new PLTQueryBuilder();
	sWhereBldr.appendString("INVENTORY_ORGANIZATION","=",sEnterpriseInvOrg);
	sWhereBldr.appendAND();
	sWhereBldr.appendString("ITEM_ID","=",sItemId);
	sWhereBldr.appendAND();
	sWhereBldr.appendString("UOM","=",sUOM);
	if(!YFCUtils.isVoid(sShipNodeKey))
		sWhereBldr.appendAND().appendString("NODE","=",sShipNodeKey);
	StringBuffer sAppender1 = new StringBuffer(" AND EFFECTIVE_FROM_DATE = ( ");
	
	StringBuffer sSubQuery = new StringBuffer(" SELECT ");
	sSubQuery.append("max(EFFECTIVE_FROM_DATE) from YFS_ITEM_CNSPTN_PTTN_HDR");
		
	PLTQueryBuilder sAppender2 = new PLTQueryBuilder(false);
	sAppender2.appendYDate(ItemConsDBHome.getColumnName("EffectiveFromDate"),
		"<=", env.getDBDate());
		
		
		
	// sWhereBldr is appended to both the outer query and the subquery, so both apply identical
	// filters. The closing parenthesis ends the subquery opened by sAppender1.
	sSqlBldr
		.appendQueryBuilder(sSelectBldr)
		.appendQueryBuilder(sWhereBldr)
		.append(sAppender1)
		.append(sSubQuery)
		.appendQueryBuilder(sWhereBldr)
		.appendAND()
		.appendQueryBuilder(sAppender2)
		.appendCloseParenthesis();
	
	cat.debug("*******SQL query on item consumption header is"+ sSqlBldr.getReadableWhereClause());
	return sSqlBldr.getReadableWhereClause(true);
}


/**
 * Overwrites map entries with classification-level shares when a classification header and its
 * details are found, and leaves the map alone otherwise. It also moves hdrDate when a header is
 * found.
 */
private void getPercentageShareaAtClassificationLevel(
	YFSContext env,
	String sEnterpriseInvOrg,
	String sItemId,
	String sUOM,
	String sShipNodeKey,
	HashMap invOrgAndPercentageShareConfigMap)
{
	List classificationCnsptnDtlList=null;
	String sQuery = getSqlForClassificationCnsptnHdrTable(env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);
	if(!YFCUtils.isVoid(sQuery))
	{
	String sHdrKey = getHdrDateAndKey(env,sQuery,YFS_Classification_Consumption_Pattern_HeaderDBHome.getInstance());
	
	if(!YFCCommon.isVoid(sHdrKey))
				{
					PLTQueryBuilder bldr = getClassificationConsmptnPatternDtlWC(sHdrKey);
					classificationCnsptnDtlList =YFS_Classification_Consumption_Pattern_DetailDBHome.getInstance().listWithWhere(env,bldr,1000);
					if(!YFCCommon.isVoid(classificationCnsptnDtlList) && classificationCnsptnDtlList.size() != 0)
					{
						Iterator i = classificationCnsptnDtlList.iterator();
					while(i.hasNext())
					{
						YFS_Classification_Consumption_Pattern_Detail oClassificationCnsptnDtl = (YFS_Classification_Consumption_Pattern_Detail)i.next();
						
						invOrgAndPercentageShareConfigMap.put(oClassificationCnsptnDtl.getConsumable_Inventory_Org(),new Double(oClassificationCnsptnDtl.getPercentage_Share()));
					}
					}
				}
	} 	
} PLTQueryBuilder getClassificationConsmptnPatternDtlWC(String sHdrKey) {
	PLTQueryBuilder qBldr =  new PLTQueryBuilder(YFS_Classification_Consumption_Pattern_DetailDBHome.getInstance());
	 qBldr.appendString("CLSSFTN_CNSPTN_PTTN_HDR_KEY","=",sHdrKey);
	 return qBldr;
	}
/**
 * Derives the item's classification. It loads the item, finds the classification purpose row with
 * the fixed purpose code for the item's organization, and reads the item attribute that the row
 * names. It returns an empty string when no purpose row exists, which callers treat as no
 * classification configuration.
 */
private String getSqlForClassificationCnsptnHdrTable(YFSContext env,String sEnterpriseInvOrg,String sItemId,String sUOM,String sShipNodeKey){
	YFS_Item oItem =
   YCMFactory.getInstance().getItemFactory().getItemDetails(
   env,
   sEnterpriseInvOrg,
   sItemId,
   "",
   sUOM);
				PLTQueryBuilder bldr = getClassificationPurposeWC(oItem);
				List classificationPurposeList= YFS_Classification_PurposeDBHome.getInstance().listWithWhere((YFSContext)env,bldr,1);
				String sItemClassification = "";
				if (!YFCCommon.isVoid(classificationPurposeList) && classificationPurposeList.size() > 0)
				{
					YFS_Classification_Purpose oClassificationPurpose =
						(YFS_Classification_Purpose) classificationPurposeList.get(0);
					cat.debug(
						"Item classification to check is "
							+ oClassificationPurpose.getAttribute_Name()
							+ " for item "
							+ oItem.getItem_Id());
					sItemClassification =
						(String) oItem.getAttrForXMLName(oClassificationPurpose.getAttribute_Name());
	  	

				
					cat.debug("Item classification is"  + sItemClassification + " for item " + sItemId);
				
				PLTQueryBuilder sSqlBldr = new PLTQueryBuilder(false);
				
				PLTQueryBuilder sSelectBldr = new PLTQueryBuilder(false);
					sSelectBldr.append(" SELECT ");
					sSelectBldr.append(" CLSSFTN_CNSPTN_PTTN_HDR_KEY as HDR_KEY, ");
					sSelectBldr.append(" EFFECTIVE_FROM_DATE as EFFECTIVE_FROM_DATE ");
					sSelectBldr.append(" FROM YFS_CLSSFTN_CNSPTN_PTTN_HDR ");
				PLTQueryBuilder sbWhereClauseToGetCnsptnHdrBldr = new PLTQueryBuilder();
				
				sbWhereClauseToGetCnsptnHdrBldr.appendString("ITEM_CLASSIFICATION","=",sItemClassification);
				sbWhereClauseToGetCnsptnHdrBldr.appendAND();
				sbWhereClauseToGetCnsptnHdrBldr.appendString("INVENTORY_ORGANIZATION","=",sEnterpriseInvOrg);
				if(!YFCUtils.isVoid(sShipNodeKey))
					sbWhereClauseToGetCnsptnHdrBldr.appendAND().appendString("NODE","=",sShipNodeKey);
				// The where builder ends with the column name. Appending it twice therefore yields
				// a query of the form: filters AND EFFECTIVE_FROM_DATE = ( SELECT
				// max(EFFECTIVE_FROM_DATE) from the header table, the same filters AND
				// EFFECTIVE_FROM_DATE <= timestamp ).
				sbWhereClauseToGetCnsptnHdrBldr.append(" AND EFFECTIVE_FROM_DATE ");
				StringBuffer sAppender1 = new StringBuffer(" = ( ");
				
				StringBuffer sSubQuery = new StringBuffer(" SELECT ");
				sSubQuery.append("max(EFFECTIVE_FROM_DATE) from YFS_CLSSFTN_CNSPTN_PTTN_HDR ");
					
				StringBuffer sAppender2 = new StringBuffer();
				// The date bound is written as a quoted timestamp literal built from the database
				// date, and it also closes the parenthesis opened by sAppender1.
				sAppender2.append(" <= "). append("'"+YTimestamp.newTimestamp(env.getDBDate().getTime())+"'").append(")");
				sSqlBldr
					.appendQueryBuilder(sSelectBldr)
					.appendQueryBuilder(sbWhereClauseToGetCnsptnHdrBldr)
					.append(sAppender1)
					.append(sSubQuery)
					.appendQueryBuilder(sbWhereClauseToGetCnsptnHdrBldr)
					.append(sAppender2);
				
				cat.debug("*******SQL query on item consumption header is"+ sSqlBldr.getReadableWhereClause());
					return sSqlBldr.getReadableWhereClause(true);
				}
	  			return "";
  					
}
/**
 * Restricts classification purposes to the fixed code for the item's organization. Callers read
 * only the first row.
 */
PLTQueryBuilder getClassificationPurposeWC(YFS_Item oItem) {
	PLTQueryBuilder qBldr =  new PLTQueryBuilder(YFS_Classification_PurposeDBHome.getInstance());
	qBldr.append(" CLASSIFICATION_PURPOSE_CODE= 'CI'");
	qBldr.appendAND().appendString("ORGANIZATION_CODE","=",oItem.getOrganization_Code());
	return qBldr;
}

	/**
	 * Returns one OwnershipTransferSummary message per pending audit record, or null when none
	 * remain. Paging resumes after the key in lastMessageCreated. The node comes from the
	 * criteria, or else from the record's node key. A record with neither aborts the whole call
	 * with error YFS10151.
	 */
	public List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated)
	throws Exception
	{
	cat.beginTimer("getJobs");

	if(YFCLogManager.verboseEnabled)
	{
	   cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":" + YFCLogUtil.toString(lastMessageCreated));
	}

	List oDocList = null;
	YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();
	String sShipNode = oCritElem.getAttribute("Node");
	// The batch size defaults to 5000 when NumRecordsToBuffer is absent.
	int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);
	YFCElement oLastMessageElem = null;
	String sLastTableKey = "";
	if(lastMessageCreated != null)
	{
		oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();
		sLastTableKey = oLastMessageElem.getAttribute("InventoryOwnerTransferRecordKey");
	}

	List colMatch =
	getListOfInvTransferWithStatisticsUpdateDue((YFSContext) env, sLastTableKey, iNumTasksToBuffer,sShipNode);
	cat.debug("No of records obtained in get jobs" + colMatch.size());
	if(colMatch.size() > 0)
	{
	   oDocList = new ArrayList(colMatch.size());
	   Iterator i = colMatch.iterator();
	   while(i.hasNext())
	   {
	   YFS_Inventory_Ownership_Transfer_Record oMatch = (YFS_Inventory_Ownership_Transfer_Record)i.next();
	   YFCDocument oDoc = YFCDocument.createDocument("OwnershipTransferSummary");
	   YFCElement root = oDoc.getDocumentElement();
	   root.setAttribute("InventoryOwnerTransferRecordKey",oMatch.getInventory_Owner_Transfer_Record_Key());
	   root.setAttribute("FromOrganization",oMatch.getFrom_Organization_Code());
	   root.setAttribute("ToOrganization",oMatch.getTo_Organization_Code());
	   root.setAttribute("FromItemId",oMatch.getFrom_Item_ID());
	   root.setAttribute("ToItemId",oMatch.getTo_Item_ID());
	   root.setAttribute("FromUOM",oMatch.getFrom_Uom());
	   root.setAttribute("ToUOM",oMatch.getTo_Uom());
	   root.setDoubleAttribute("Quantity",oMatch.getQuantity());
	   if(!YFCUtils.isVoid(sShipNode))
	   	root.setAttribute("ShipNode",sShipNode);
	   else if(!YFCUtils.isVoid(oMatch.getNode_Key()))
	   root.setAttribute("ShipNode",oMatch.getNode_Key());
	   else
	   throw new YFCException("YFS10151","");
	   cat.debug("element to be executed" + root);
	   oDocList.add(oDoc.getDocument());
	   }
	}
	cat.endTimer("getJobs");
	return oDocList;
}

/**
 * Fetches up to iNumTasksToBuffer pending audit records, using the where clause below.
 */
private List getListOfInvTransferWithStatisticsUpdateDue(
	YFSContext oEnv,
	String sLastKey,
	int iNumTasksToBuffer,
	String sShipNode)
	{
	cat.beginTimer("getListOfInvTransferWithStatisticsUpdateDue");
	if(YFCLogManager.verboseEnabled)
	{
		   cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sLastKey + ":" + iNumTasksToBuffer);
	}
	PLTQueryBuilder bldr = getInventoryOwnershipTransferWC(sLastKey,sShipNode);
	List colInvTransfers = YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().listWithWhere(oEnv, bldr, iNumTasksToBuffer);
	cat.endTimer("getListOfInvTransferWithStatisticsUpdateDue");
	return colInvTransfers;
	}

	PLTQueryBuilder getInventoryOwnershipTransferWC(String sLastKey,String sShipNode)
	{
	PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance());
	qBldr.append(" IS_STATISTICS_UPDATED IN ('N',' ')");
	if(!YFCUtils.isVoid(sShipNode))
		qBldr.appendAND().appendString("NODE_KEY", "=", sShipNode);
	if (!YFCUtils.isVoid(sLastKey))
	{
	qBldr.appendAND().appendString("INV_OWN_TRANSFER_RCD_KEY", ">", sLastKey);

	}
	qBldr.appendOrderBy("INV_OWN_TRANSFER_RCD_KEY");
	return qBldr;
	}

}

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
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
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
 * This class contains logic for populating Ownership Transfer summary table. 
 *
 */
public class  YFSPopulateOwnershipTransferSummaryAgent extends YCPAbstractAgent
{
	/**
	 * Logger shared by every instance; it also carries the begin/end timers around executeJob,
	 * getJobs and the list lookups.
	 */
	private static YFCLogCategory cat= YFCLogCategory.instance(YFSPopulateOwnershipTransferSummaryAgent.class.getName());
	/**
	 * Unit threshold: once a summary row holds at least 1,000,000 units after an update or insert,
	 * reset rebalances the rows for that item.
	 */
	double dCriticalQuantity=1000000d;
	
	/**
	 * Reloaded at the start of each executeJob call, so it always reflects the configuration read
	 * for the current transfer.
	 */
	private List invOrgRelationships;
	
	/**
	 * Updates the ownership transfer summary table for one transfer record
	 * and marks the record's statistics update flag.
	 * 
	 * @param env the Environment variable representing the logged in
	 * 		user.
	 * 
	 */
	public void executeJob(YFSEnvironment env, Document executionMessage) throws Exception {
		// The matching endTimer sits in the finally block, so the timer is closed even when the
		// job returns early or throws.
		cat.beginTimer("executeJob");
		try {
			if (cat.isVerboseEnabled()) cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(executionMessage));

			// Both lists are pooled across all relationship rows, so later checks test membership
			// in the pool, not in one specific relationship pair.
			List consumingOrgs=new ArrayList();
			List consumableOrgs=new ArrayList();
			
			//Get all important consumable and consumed organizations from Org Relationship table
			invOrgRelationships=YFS_Inventory_Org_RelationshipDBHome.getInstance().listWithWhere((YFSContext)env,new PLTQueryBuilder(false),1000);
			if(!YFCObject.isNull(invOrgRelationships))
			{
				//collect consuming and consumable organizations in a collection
				Iterator iter=invOrgRelationships.iterator();
				while(iter.hasNext())
				{
					YFS_Inventory_Org_Relationship oRelationship=(YFS_Inventory_Org_Relationship)iter.next();
					// The contains checks keep each org once; for example, two rows for the same
					// enterprise org add it to consumingOrgs a single time.
					if ( !consumingOrgs.contains(oRelationship.getInventory_Organization()) ) 
					{
						consumingOrgs.add(oRelationship.getInventory_Organization());
					}
					if ( !consumableOrgs.contains(oRelationship.getConsumable_Inventory_Org()) ) 
					{
						consumableOrgs.add(oRelationship.getConsumable_Inventory_Org());
					}
				}
				cat.debug("consuming Orgs are" + consumingOrgs);
				cat.debug("consumable Orgs are" + consumableOrgs);
			}
			
			// When the relationship list is null, nothing below runs: no summary is touched and
			// the transfer record keeps its current flag.
			if(!YFCObject.isNull(invOrgRelationships)) // Do not proceed without configuration
			{
				//parse the input xml ro get the attributes
				String sStatisticsUpdate="";

				YFCElement oExecMessageElem = YFCDocument.getDocumentFor(executionMessage).getDocumentElement();
				cat.debug("Element to execute  " + oExecMessageElem);

				String sFromOrganization= oExecMessageElem.getAttribute("FromOrganization");
				String sToOrganization= oExecMessageElem.getAttribute("ToOrganization");
				String sFromItemId= oExecMessageElem.getAttribute("FromItemId");
				String sToItemId= oExecMessageElem.getAttribute("ToItemId");
				String sFromUOM= oExecMessageElem.getAttribute("FromUOM");
				String sToUOM= oExecMessageElem.getAttribute("ToUOM");
				String sKey=oExecMessageElem.getAttribute("InventoryOwnerTransferRecordKey");
				String sShipNodeKey=oExecMessageElem.getAttribute("ShipNode");
				// The quantity is always read as a positive amount here; the sign is decided
				// further down from the direction of the transfer.
				double dQuantity=oExecMessageElem.getDoubleAttribute("Quantity");
				boolean bIsStatisticsUpdateNeeded=true;

				/* Transfers between organizations that are not configured as a consuming/consumable pair
				 * are ignored and flagged with 'I'.
				 */
				
				if(!(consumingOrgs.contains(sFromOrganization) && consumableOrgs.contains(sToOrganization)) 
						&& !(consumingOrgs.contains(sToOrganization) && consumableOrgs.contains(sFromOrganization)) )
				{
					sStatisticsUpdate="I";
					bIsStatisticsUpdateNeeded=false;
				}


				// if from organization is consuming organization then quantity should be
				// subtracted else if from organization is consumable organization then quantity
				// should be added

				if(bIsStatisticsUpdateNeeded)
				{
					List itemConsumptionDtlList = null;
					List classificationConsumptionDtlList=new ArrayList();
					String sEnterpriseInvOrg = "";
					String sConsumedInvOrg = "";
					String sItemId="";
					String sUOM="";
					double dQuantityToIncrease = 0;
					

					// An org that appears in both lists is treated as consuming, because this test
					// runs first. Example: ENT ships 10 to STORE gives enterprise ENT, consumed
					// STORE, the From item and UOM, and -10. STORE ships 10 to ENT gives the same
					// two orgs, the To item and UOM, and +10. Either way the summary is keyed on
					// the enterprise side's item.
					if(consumingOrgs.contains(sFromOrganization))
					{
						sEnterpriseInvOrg = sFromOrganization;
						sConsumedInvOrg = sToOrganization;
						sItemId=sFromItemId;
						sUOM=sFromUOM;
						dQuantityToIncrease=-1*dQuantity;
					}
					else if(consumableOrgs.contains(sFromOrganization))
					{
						sEnterpriseInvOrg = sToOrganization;
						sConsumedInvOrg = sFromOrganization;
						sItemId=sToItemId;
						sUOM=sToUOM;
						dQuantityToIncrease=dQuantity;
					}
					else
					{
						cat.debug("Flow reached a point ,it should ideally not have gone into");
						return;
					}

					cat.debug("Enterprise InvOrg" + sEnterpriseInvOrg);
					cat.debug("Consumed InvOrg" + sConsumedInvOrg);
					cat.debug("ItemId" + sItemId);
					cat.debug("UOM" + sUOM);
					cat.debug("QuantityToIncrease" + dQuantityToIncrease);

					double dUpdatedNewQuantity=dQuantityToIncrease;
					// code to check if configuration exists at item level in Item Cnsptn
					// Hdr/Detail table
					String sHdrKey="";					
					// Besides returning the header key, getHdrDateAndKey sets hdrDate when it
					// finds a header, and updateSummaryTable compares against that date later, so
					// this lookup must come before any summary update on this path.
					String sQuery=getSqlQueryForItemConsumptionHeaderTable((YFSContext)env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);
					sHdrKey=getHdrDateAndKey((YFSContext)env,sQuery,YFS_Item_Consumption_Pattern_HeaderDBHome.getInstance());

					if(!YFCUtils.isVoid(sHdrKey))
					{
						PLTQueryBuilder bldr = getItemConsmptnPatternDtlWC(sHdrKey) ;
						itemConsumptionDtlList = YFS_Item_Consumption_Pattern_DetailDBHome.getInstance().listWithWhere((YFSContext)env, bldr, 1000);

						// configuration exists at item level - proceed with submission of actual
						// entry
						if( !YFCCommon.isVoid(itemConsumptionDtlList) && itemConsumptionDtlList.size()>0) //configuration exists at item level
						{				
							cat.debug("Configuration found at item level");
							// Each detail whose consumable org equals the consumed org triggers
							// its own updateSummaryTable call. If details exist but none matches,
							// the flag stays empty, and the fallback below is skipped because the
							// item list is not empty.
							for(int i=0;i<itemConsumptionDtlList.size() ; i++)
							{
								YFS_Item_Consumption_Pattern_Detail itemConsumptionDtl=(YFS_Item_Consumption_Pattern_Detail)itemConsumptionDtlList.get(i);
								if(itemConsumptionDtl.getConsumable_Inventory_Org().equals(sConsumedInvOrg))
								{
									//submit an actual entry into summary table. if already exists, update the quantity and
									//modifyts implictly
									updateSummaryTable(env, sEnterpriseInvOrg, sConsumedInvOrg, sItemId, sUOM,dQuantityToIncrease, sShipNodeKey,consumableOrgs);	
									sStatisticsUpdate="Y";												

								}
							}
						}
						else
						{
							// Reached when an item header exists but has no detail rows; in that
							// case classification-level configuration is tried instead.
							sStatisticsUpdate=updateSummaryTableIfConfiguredAtClassificationLevel(env, sEnterpriseInvOrg, sItemId,
									sUOM, sShipNodeKey, sConsumedInvOrg, dQuantityToIncrease,
									classificationConsumptionDtlList,consumableOrgs);
						}
					}
					else
					{
						// No item header is in effect for this org, item, UOM and node, so the
						// classification-level configuration is tried.
						sStatisticsUpdate=updateSummaryTableIfConfiguredAtClassificationLevel(env, sEnterpriseInvOrg, sItemId,
								sUOM, sShipNodeKey, sConsumedInvOrg, dQuantityToIncrease,
								classificationConsumptionDtlList,consumableOrgs);
					}

					// The no-configuration fallback runs only when no configured detail list was
					// loaded at item or classification level. The helper fills
					// classificationConsumptionDtlList with the classification details it reads.
					if(YFCCommon.isVoid(itemConsumptionDtlList) && YFCCommon.isVoid(classificationConsumptionDtlList)
							&& !"Y".equals(sStatisticsUpdate))
					{
						// Passing true limits the lookup to the consumed org; rows come back
						// newest-modified first.
						List colStatisticsRecs=getStatisticsRecordToUpdate((YFSContext)env,sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,sShipNodeKey,true);

						if(!YFCCommon.isVoid(colStatisticsRecs) && colStatisticsRecs.size()!=0)
						{
							// Unlike updateSummaryTable, this path never compares against hdrDate;
							// it always adds to the newest row and updates it in place.
							YFS_Ownership_Transfer_Summary oSummary=(YFS_Ownership_Transfer_Summary) colStatisticsRecs.get(0);		
							oSummary.setNo_Of_Units(oSummary.getNo_Of_Units()+dQuantityToIncrease);
							oSummary.update();
							sStatisticsUpdate="Y";
							// The threshold is checked on the stored total after the addition. For
							// example, 999,990 units plus 10 reaches 1,000,000 and triggers reset.
							if(oSummary.getNo_Of_Units()>=dCriticalQuantity)
							{
								cat.debug("Inside reset");
								reset(env, sEnterpriseInvOrg, sConsumedInvOrg,sItemId, sUOM, sShipNodeKey,consumableOrgs);
							}
						}
						else
						{
							cat.debug("Inserting new record as there is no configuration at item or classification level");
							// No summary row exists yet for this combination, so a new one starts
							// at this transfer's signed quantity, which can be negative.
							YFS_Ownership_Transfer_Summary oSummary=YFS_Ownership_Transfer_Summary.newInstance((YFSContext)env);
							oSummary.setConsumed_Inventory_Org(sConsumedInvOrg);
							oSummary.setInventory_Organization(sEnterpriseInvOrg);
							oSummary.setItem_ID(sItemId);
							oSummary.setUom(sUOM);
							oSummary.setNo_Of_Units(dQuantityToIncrease);
							oSummary.setNode(sShipNodeKey);
							oSummary.insert();
							sStatisticsUpdate="Y";
							if(oSummary.getNo_Of_Units()>=dCriticalQuantity)
							{
								cat.debug("Inside reset");
								reset(env, sEnterpriseInvOrg, sConsumedInvOrg,sItemId, sUOM, sShipNodeKey,consumableOrgs);
							}
						}
					}
				}

				if(sStatisticsUpdate.equals("Y"))
					cat.debug("Record updated in summary table.Is stats update flag is Y now");
				else
					cat.debug("Record not updated in summary table as Is stats update flag is"+sStatisticsUpdate);

				updateTransferAuditTable(env, sStatisticsUpdate, sKey);
			}
		} finally {
			if ( YFCLogUtil.isTimerEnabled() ) cat.endTimer("executeJob");
		}
	}

	/**
	 * Selects the item consumption detail rows that belong to one header key.
	 */
	PLTQueryBuilder getItemConsmptnPatternDtlWC(String sHdrKey) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Item_Consumption_Pattern_DetailDBHome.getInstance());
		qBldr.appendString("ITEM_CNSPTN_PTTN_HDR_KEY","=", sHdrKey);
		return qBldr;
	}

	/**
	 * Tries classification-level configuration. It fills the caller's
	 * classificationConsumptionDtlList with whatever detail rows it reads, and executeJob relies
	 * on that list to decide whether to use the no-configuration fallback. It returns Y after
	 * updating the summary, and an empty string otherwise.
	 */
	private String updateSummaryTableIfConfiguredAtClassificationLevel(YFSEnvironment env, String sEnterpriseInvOrg,
			String sItemId, String sUOM, String sShipNodeKey, String sConsumedInvOrg, double dQuantityToIncrease,
			List classificationConsumptionDtlList,List consumableOrgs) {
		//if configuration not found at item level , then check if configuration
		//at classification level exists.
		String sQuery=getSqlForClassificationCnsptnHdrTable((YFSContext)env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);
		// An empty query means the item has no CI classification purpose, so there is nothing to
		// look up.
		if(!YFCUtils.isVoid(sQuery))
		{
			// This call resets hdrDate to the classification header's effective date, which is the
			// date updateSummaryTable below compares against.
			String sHdrKey=getHdrDateAndKey((YFSContext)env,sQuery,YFS_Classification_Consumption_Pattern_HeaderDBHome.getInstance()); 
			if(!YFCUtils.isVoid(sHdrKey))
			{
				PLTQueryBuilder bldr = getClassificationConsmptnPatternDtlWC(sHdrKey);
				classificationConsumptionDtlList.addAll(YFS_Classification_Consumption_Pattern_DetailDBHome.getInstance().listWithWhere((YFSContext)env, bldr, 1000));
				if(!YFCCommon.isVoid(classificationConsumptionDtlList) && classificationConsumptionDtlList.size()!=0) //configuration exists at classification level
				{
					cat.debug("Configuration found at classification level");

					for(int j=0;j<classificationConsumptionDtlList.size(); j++)
					{
						YFS_Classification_Consumption_Pattern_Detail classificationCnsptnDtl=(YFS_Classification_Consumption_Pattern_Detail)classificationConsumptionDtlList.get(j); 
						// Unlike the item-level loop, this one stops at the first matching detail,
						// so the summary is updated at most once.
						if(classificationCnsptnDtl.getConsumable_Inventory_Org().equals(sConsumedInvOrg))
						{
							//update summary table at classification pattern level
							updateSummaryTable(env, sEnterpriseInvOrg, sConsumedInvOrg, sItemId, sUOM, dQuantityToIncrease, sShipNodeKey, consumableOrgs);
							//set the 'isupdated' flag and return
							return "Y";															
						}
					}
				}
			}
		}
		
		// Returned when no classification query, header, detail rows or matching consumable org is
		// found.
		return "";
	}

	/**
	 * Applies a signed quantity to the newest summary row for the enterprise org, consumed org,
	 * item, UOM and node. It depends on hdrDate having been set by the header lookup that came
	 * just before it. Afterwards it runs reset if the resulting total reaches dCriticalQuantity.
	 */
	private void updateSummaryTable(YFSEnvironment env, String sEnterpriseInvOrg, String sConsumedInvOrg, String sItemId,
			String sUOM, double dQuantityToIncrease, String sShipNodeKey, List consumableOrgs) 
	{
		List colTransferSummaryRecords=getStatisticsRecordToUpdate((YFSContext)env,sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,sShipNodeKey,true);

		YFS_Ownership_Transfer_Summary oTransferSummary;

		if(!YFCCommon.isVoid(colTransferSummaryRecords) && colTransferSummaryRecords.size()>0)
		{
			oTransferSummary=(YFS_Ownership_Transfer_Summary) colTransferSummaryRecords.get(0);
			// A row last modified at or after the configuration's effective date belongs to the
			// current period and is added to. An older row is left alone, and a row carrying only
			// this transfer's quantity is inserted instead.
			if(oTransferSummary.getModifyts().getTime()>=hdrDate.getTime())
			{
				oTransferSummary.setNo_Of_Units(oTransferSummary.getNo_Of_Units()+dQuantityToIncrease);
				oTransferSummary.update();
			}
			else
			{
				// Only this transfer's quantity is carried into the inserted row; the older row's
				// total does not carry forward.
				oTransferSummary.setNo_Of_Units(dQuantityToIncrease);
				oTransferSummary.insert();
			}
		}
		else
		{
			//else insert new record
			cat.debug("Inserting new record as no matching records found in statistics table corresponding to the configuration at item or classification level");
			oTransferSummary=YFS_Ownership_Transfer_Summary.newInstance((YFSContext)env);
			oTransferSummary.setConsumed_Inventory_Org(sConsumedInvOrg);
			oTransferSummary.setInventory_Organization(sEnterpriseInvOrg);
			oTransferSummary.setItem_ID(sItemId);
			oTransferSummary.setUom(sUOM);
			oTransferSummary.setNo_Of_Units(dQuantityToIncrease);
			oTransferSummary.setNode(sShipNodeKey);
			oTransferSummary.insert();
		}
		// The check uses the row as it was just written, whether updated, inserted or newly
		// created.
		if(oTransferSummary.getNo_Of_Units()>=dCriticalQuantity)
		{
			cat.debug("Inside reset");
			reset(env, sEnterpriseInvOrg, sConsumedInvOrg,sItemId, sUOM, sShipNodeKey,consumableOrgs);
		}

	}
	/**
	 * Expects exactly one transfer record for the key: the lookup fetches at most one row, and an
	 * empty result makes get(0) throw.
	 */
	private void updateTransferAuditTable(YFSEnvironment env, String sStatisticsUpdate,
			String sKey) {
		//update transfer audit table with statistics update flag
		PLTQueryBuilder bldr = getInventoryOwnershipTransferRecordWC(sKey) ;
		List oTransferRecords=YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().listWithWhere((YFSContext)env,bldr,1);
		YFS_Inventory_Ownership_Transfer_Record oTransferRecord=(YFS_Inventory_Ownership_Transfer_Record) oTransferRecords.get(0);
		oTransferRecord.setIs_Statistics_Updated(sStatisticsUpdate);
		oTransferRecord.update();
	}

	/**
	 * Selects the transfer record by its primary key.
	 */
	PLTQueryBuilder getInventoryOwnershipTransferRecordWC(String sKey) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance());
		qBldr.appendString("INV_OWN_TRANSFER_RCD_KEY","=", sKey);
		return qBldr;
	}

	private void updateStatisticsSummaryTable(YFSEnvironment env,
			YFS_Ownership_Transfer_Summary oTransferSummary,
			double dQuantityToIncrease,String sEnterpriseInvOrg, String sConsumedInvOrg, String sItemId,
			String sUOM, String sShipNodeKey,List consumableOrgs) {
		double dCriticalQuantity=1000000d;
		double dUpdatedNewQuantity=oTransferSummary.getNo_Of_Units() + 
		dQuantityToIncrease;
		String sHdrKey="";

		oTransferSummary.setNo_Of_Units(dUpdatedNewQuantity);
		String sQuery=getSqlQueryForItemConsumptionHeaderTable((YFSContext)env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);
		if(!YFCUtils.isVoid(sQuery))
		{
			sHdrKey=getHdrDateAndKey((YFSContext)env,sQuery,YFS_Item_Consumption_Pattern_HeaderDBHome.getInstance());
		}
		if(!YFCUtils.isVoid(sHdrKey))
		{
			cat.debug("Configuration found at item level");
			if(oTransferSummary.getModifyts().getTime()>=hdrDate.getTime())
			{
				oTransferSummary.update();
			}
			else
			{
				//summary record is older than the configuration effective date:
				//insert a new entry into summary table
				oTransferSummary.insert();
			}
		}
		else
		{
			//item level is not set, check classfication level
			sQuery=getSqlForClassificationCnsptnHdrTable((YFSContext)env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);
			if(!YFCUtils.isVoid(sQuery))
			{
				sHdrKey=getHdrDateAndKey((YFSContext)env,sQuery,YFS_Classification_Consumption_Pattern_HeaderDBHome.getInstance()); 
			}
			if(!YFCUtils.isVoid(sHdrKey))
			{
				cat.debug("Configuration found at classification level");
				if(oTransferSummary.getModifyts().getTime()>=hdrDate.getTime())
				{
					oTransferSummary.update();
				}
				else
				{
					oTransferSummary.insert();
				}
			}
		}
		if(YFCUtils.isVoid(sHdrKey)) //corresponding consumption configuration is not set either at item level or item
									 //classification level
		{
			//else insert new record
			cat.debug("Inserting new record as there is no configuration at item or classification level");
			oTransferSummary=YFS_Ownership_Transfer_Summary.newInstance((YFSContext)env);
			oTransferSummary.setConsumed_Inventory_Org(sConsumedInvOrg);
			oTransferSummary.setInventory_Organization(sEnterpriseInvOrg);
			oTransferSummary.setItem_ID(sItemId);
			oTransferSummary.setUom(sUOM);
			oTransferSummary.setNo_Of_Units(dQuantityToIncrease);
			oTransferSummary.setNode(sShipNodeKey);
			oTransferSummary.insert();
		}
		if(dUpdatedNewQuantity >= dCriticalQuantity)
		{
			cat.debug("Inside reset");
			reset(env, sEnterpriseInvOrg, sConsumedInvOrg, sItemId, sUOM,sShipNodeKey,consumableOrgs);
		}
	}

	
	/** 
	 * Resets the summary quantities: the record whose real share deviates most from its configured
	 * percentage determines the total logical consumption, and each record is reduced by its
	 * configured share of that total.
	 * @param env
	 * @param sEnterpriseInvOrg
	 * @param sConsumedInvOrg
	 * @param sItemId
	 * @param sUOM
	 * @param sShipNodeKey
	 * @param consumableOrgs
	 */


	private void reset(YFSEnvironment env, String sEnterpriseInvOrg,
			String sConsumedInvOrg, String sItemId, String sUOM, String sShipNodeKey,List consumableOrgs)

	{
		// Passing false drops the consumed-organization filter, so every consumable organization's
		// row for this enterprise org, item, node and UOM takes part in the reset.
		// Without a matching header, the date stays at the epoch, so existing rows are updated.
		hdrDate=YDate.newMutableDate(0L);
		// Runs after the epoch reset of hdrDate, so the header lookups inside
		// getConfiguredPercentage can move hdrDate again before it is compared at the end of this
		// method.
		List colRecordsEligibleForQuantityReset=getStatisticsRecordToUpdate((YFSContext)env,sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,sShipNodeKey,false);
		// Builds a map of consumed org to configured percentage for this enterprise org, item, UOM
		// and node.
		HashMap invOrgAndPercentageShareConfigMap=getConfiguredPercentage((YFSContext)env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey,consumableOrgs);

		Iterator iter=colRecordsEligibleForQuantityReset.iterator();

		// The sum of units across all rows in the reset. Each row's real share is measured against
		// this sum.
		double dTotalConsumed=0d;

		while(iter.hasNext())
		{
			YFS_Ownership_Transfer_Summary oSummary=(YFS_Ownership_Transfer_Summary) iter.next();
			dTotalConsumed+=oSummary.getNo_Of_Units();							
		}

		Iterator iterator=colRecordsEligibleForQuantityReset.iterator();
		double dMaxDeviation=0d;
		double dPercentageShareConfiguredWhereMAxDeviationOcurred=0d;
		YFS_Ownership_Transfer_Summary oSummaryMaxDeviation=null;
		while(iterator.hasNext())
		{
			YFS_Ownership_Transfer_Summary oSummary=(YFS_Ownership_Transfer_Summary) iterator.next();
			// The lookup is keyed by the row's consumed org; the map starts with every pooled
			// consumable org and then gains any orgs named in detail rows.
			double dConfigured=(Double)invOrgAndPercentageShareConfigMap.get(oSummary.getConsumed_Inventory_Org());							
			cat.debug("percentage configuration for org " + oSummary.getConsumed_Inventory_Org()+ "is" +dConfigured);
			// Real share as a percentage. For example, 1,200,000 of 2,000,000 units gives 60.
			double realPercentageShare=getPercentage(oSummary.getNo_Of_Units(),dTotalConsumed);
			cat.debug("real Percentage Share for org "+ realPercentageShare);
			// Example with configured shares A 50, B 30, C 20 and units A 1,200,000, B 500,000, C
			// 300,000: real shares are 60, 25 and 15, and deviations are 10, 5 and 5, so A is
			// chosen. Rows arrive newest-modified first, so on a tie the least recently modified
			// row wins.
			double difference=dConfigured-realPercentageShare;
			double deviation=Math.abs(difference);
			cat.debug("Deviation for "+oSummary.getConsumed_Inventory_Org()+ " Is "+deviation);

			// The >= comparison means that when deviations tie, the later record in the list wins.
			// Records configured at 0 percent cannot be scaled to a total and are skipped. If no
			// record qualifies, oSummaryMaxDeviation stays null, and the next use of it then throws.
			if(deviation>=dMaxDeviation && dConfigured>0)
			{
				dMaxDeviation=deviation;
				oSummaryMaxDeviation=oSummary;
				dPercentageShareConfiguredWhereMAxDeviationOcurred=dConfigured;
			}						    
		}

		cat.debug("Maximum deviation is "+oSummaryMaxDeviation);

		// Scales the most deviating record back up to a full total. For example, 300 units
		// configured at 25% gives 300*100/25 = 1200 logical units. The chosen record always has
		// a configured share above 0.
		double dTotalLogicalConsumption=(oSummaryMaxDeviation.getNo_Of_Units()*100)/dPercentageShareConfiguredWhereMAxDeviationOcurred;

		Iterator i=colRecordsEligibleForQuantityReset.iterator();
		while(i.hasNext())
		{
			YFS_Ownership_Transfer_Summary oSummary=(YFS_Ownership_Transfer_Summary) i.next();

			// Same lookup as above, read through toString and parsed back into a double.
			double dConfigured=Double.parseDouble(invOrgAndPercentageShareConfigMap.get(oSummary.getConsumed_Inventory_Org()).toString());
			// Each row drops by its configured share of the logical total. In the example, the
			// total is 1,200,000*100/50 = 2,400,000, so A loses 1,200,000 and ends at 0, B loses
			// 720,000 and ends at -220,000, and C loses 480,000 and ends at -180,000. The chosen
			// row always lands at zero, up to rounding.
			oSummary.setNo_Of_Units(oSummary.getNo_Of_Units()-(dTotalLogicalConsumption*dConfigured)/100);

			// hdrDate now holds the last header date that getConfiguredPercentage read, or the
			// epoch if none was found. Rows older than that date are inserted rather than updated.
			if(oSummary.getModifyts().getTime()>=hdrDate.getTime())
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
	 * Returns up to 1,000 summary rows, newest modification first, so index 0 is the most recently
	 * modified row. Passing false for bConsiderConsumedOrgs returns the rows of every consumed
	 * org.
	 */
	private List getStatisticsRecordToUpdate(YFSContext oEnv, String sEnterpriseInvOrg,
			String sConsumedInvOrg,String sItemId, String sUOM, String sShipNodeKey, boolean bConsiderConsumedOrgs) {
		cat.beginTimer("getStatisticsRecordToUpdate");
		if (cat.isVerboseEnabled()) cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sEnterpriseInvOrg+ ":" + sConsumedInvOrg+":"+sItemId+":"+sUOM+":"+bConsiderConsumedOrgs);
		PLTQueryBuilder bldr = getOwnershipTransferSummaryWC(sEnterpriseInvOrg,sConsumedInvOrg,sItemId,sUOM,sShipNodeKey,bConsiderConsumedOrgs) ;

		cat.debug("Query to obtain summary record for update is"+ bldr.getReadableWhereClause());
		List colTransferSummaryRecords=YFS_Ownership_Transfer_SummaryDBHome.getInstance().listWithWhere(oEnv,bldr,1000);

		cat.endTimer("getStatisticsRecordToUpdate");
		return colTransferSummaryRecords;
	}

	/**
	 * Filters on enterprise org, item, node and UOM, and also on consumed org when
	 * bConsiderConsumedOrgs is true. Each condition is followed by an AND, except the last one,
	 * UOM.
	 */
	PLTQueryBuilder getOwnershipTransferSummaryWC(String sEnterpriseInvOrg, String sConsumedInvOrg, String sItemId, String sUOM, String sShipNodeKey,
			boolean bConsiderConsumedOrgs) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Ownership_Transfer_SummaryDBHome.getInstance());

		qBldr.appendString("INVENTORY_ORGANIZATION","=", sEnterpriseInvOrg).appendAND();
		if(bConsiderConsumedOrgs)
		{
			qBldr.appendString("CONSUMED_INVENTORY_ORG","=", sConsumedInvOrg).appendAND();
		}
		qBldr.appendString("ITEM_ID","=", sItemId).appendAND();
		qBldr.appendString("NODE","=", sShipNodeKey).appendAND();
		qBldr.appendString("UOM","=", sUOM);
		// Descending modify timestamp is what lets callers treat the first row as the current one.
		qBldr.appendOrderBy(" Modifyts desc");
		return qBldr;
	}

	/**
	 * Returns d1 as a percentage of d2. For example, 250 and 1,000 give 25.
	 */
	private double getPercentage(double d1, double d2)
	{
		return (d1/d2)*100;
	}

	/**
	 * Starts every pooled consumable org at 0 percent. Item-level detail shares then overwrite
	 * those entries, and classification-level shares are used instead when there is no item header
	 * or the item header has no details. If every value is still zero afterwards, the shares are
	 * split evenly.
	 */
	private HashMap getConfiguredPercentage(YFSContext env,String sEnterpriseInvOrg, String sItemId, String sUOM,
			String sShipNodeKey,List consumableOrgs) 
	{
		HashMap invOrgAndPercentageShareConfigMap=new HashMap();

		//we fill the map with all consumable orgs first
		//in case we have an org for which user has not explicitly 0%

		for(int k=0; k<consumableOrgs.size(); k++)
		{
			// Pre-filling means every pooled consumable org has an entry, even one with no
			// configured detail row.
			invOrgAndPercentageShareConfigMap.put(consumableOrgs.get(k),new Double(0d));
		}

		String sHdrKey="";

		//get detail list from item level
		String sQuery=getSqlQueryForItemConsumptionHeaderTable(env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);

		if(!YFCUtils.isVoid(sQuery))
		{
			// Besides returning the key, this lookup moves hdrDate to the item header's effective
			// date when a header is found; reset depends on that side effect.
			sHdrKey=getHdrDateAndKey(env,sQuery,YFS_Item_Consumption_Pattern_HeaderDBHome.getInstance());
		}

		if(!YFCCommon.isVoid(sHdrKey))
		{
			PLTQueryBuilder bldr=getItemConsmptnPatternDtlWC(sHdrKey);
			List itemConsumptionDtlList=YFS_Item_Consumption_Pattern_DetailDBHome.getInstance().listWithWhere(env, bldr, 1000);			
			if(!YFCCommon.isVoid(itemConsumptionDtlList) && itemConsumptionDtlList.size()!=0)
			{
				Iterator iter=itemConsumptionDtlList.iterator();
				while(iter.hasNext())
				{
					YFS_Item_Consumption_Pattern_Detail itemCnsptnDtl=(YFS_Item_Consumption_Pattern_Detail) iter.next();
					// A detail row overwrites the zero placed for its org; orgs that are not in
					// consumableOrgs are added as new entries.
					invOrgAndPercentageShareConfigMap.put(itemCnsptnDtl.getConsumable_Inventory_Org(),new Double(itemCnsptnDtl.getPercentage_Share()));

				}
			}
			else
			{
				// The item header exists but has no detail rows, so classification-level shares
				// are used.
				getPercentageShareaAtClassificationLevel(env, sEnterpriseInvOrg,
						sItemId, sUOM, sShipNodeKey,
						invOrgAndPercentageShareConfigMap);	
			}						
		}
		else
		{
			// No item header is in effect, so classification-level shares are used.
			getPercentageShareaAtClassificationLevel(env, sEnterpriseInvOrg,
					sItemId, sUOM, sShipNodeKey,
					invOrgAndPercentageShareConfigMap);	
		}
		//here check if all are configured as 0 ,distribute equally amongst all consumable orgs
		if(bAreAllZero(invOrgAndPercentageShareConfigMap))
		{
			// The split covers every pooled consumable org, not only those related to this
			// enterprise org.
			int NoOfConsumableOrgs=consumableOrgs.size();
			// 100/NoOfConsumableOrgs is integer division before boxing. For example, 3 orgs get
			// 33.0 each, which totals 99, not 100.
			Double defaultPercentageShare=new Double(100/NoOfConsumableOrgs);
			Iterator j=consumableOrgs.iterator();
			while(j.hasNext())
			{
				String sConsumableOrg=(String) j.next();							
				invOrgAndPercentageShareConfigMap.put(sConsumableOrg, defaultPercentageShare);
			}		

		}

		return invOrgAndPercentageShareConfigMap;
	}

	/**
	 * Returns true when every value equals 0 according to YFCDoubleUtils.equals, and also when the
	 * map is empty.
	 */
	boolean bAreAllZero(HashMap invOrgAndPercentageShareConfigMap)
	{
		Collection colMap=invOrgAndPercentageShareConfigMap.values();
		Iterator iter=colMap.iterator();

		while(iter.hasNext())
		{
			Double d=(Double)iter.next();
			if(YFCDoubleUtils.equals(d.doubleValue(),0d))
			{
				continue;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs a raw SQL text that must yield HDR_KEY and EFFECTIVE_FROM_DATE columns, and reads only
	 * the first row. When a row is found, it returns that key and sets hdrDate to its effective
	 * date. When no row is found, it returns an empty string and leaves hdrDate as it was.
	 */
	private String getHdrDateAndKey(YFSContext env,String sQuery,YFCEntityDBHome entityDBHome) {
		Statement stmt = null;
		ResultSet oRs = null;
		String sHdrKey="";
		try
		{

			// The connection is taken for the given entity's home, so item and classification
			// queries each run against their own table's connection.
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(env,entityDBHome).createStatement();
			oRs=stmt.executeQuery(sQuery);
			cat.debug("size of fetch "+oRs.getFetchSize());

			if(oRs.next())
			{			
				sHdrKey=oRs.getString("HDR_KEY");								
				// This is the single place where a header lookup changes hdrDate;
				// updateSummaryTable and reset compare summary modify times against it.
				hdrDate=YDate.newMutableDate(oRs.getTimestamp("EFFECTIVE_FROM_DATE").getTime());
			}
		}
		catch (SQLException ex) 
		{
			// SQL errors are rethrown as the platform's unchecked YFCException, so callers need no
			// SQLException handling.
			YFCException e = new YFCException(ex);
			throw(e);
		}

		YFSDBHome.closeStatement(stmt);				
		return sHdrKey;
	}


	/**
	 * Builds the SQL text that finds the item consumption header currently in effect: it matches
	 * enterprise org, item and UOM, plus node when one is given, and keeps only the rows whose
	 * effective date equals the latest effective date not later than the database's current date.
	 */
	private String getSqlQueryForItemConsumptionHeaderTable(YFSContext env, String sEnterpriseInvOrg,
			String sItemId, String sUOM, String sShipNodeKey) {

		YFS_Item_Consumption_Pattern_HeaderDBHome ItemConsDBHome=YFS_Item_Consumption_Pattern_HeaderDBHome.getInstance();
		PLTQueryBuilder sSqlBldr = new PLTQueryBuilder(ItemConsDBHome,false);
		PLTQueryBuilder sSelectBldr=new PLTQueryBuilder(false);
		sSelectBldr.append(" SELECT ");
		sSelectBldr.append(" ITEM_CNSPTN_PTTN_HDR_key as HDR_KEY, ");
		sSelectBldr.append(" EFFECTIVE_FROM_DATE");
		sSelectBldr.append(" FROM YFS_ITEM_CNSPTN_PTTN_HDR ");

		PLTQueryBuilder sWhereBldr=new PLTQueryBuilder();

		sWhereBldr.appendString("INVENTORY_ORGANIZATION","=",sEnterpriseInvOrg);
		sWhereBldr.appendAND();
		sWhereBldr.appendString("ITEM_ID", "=", sItemId);
		sWhereBldr.appendAND();
		sWhereBldr.appendString("UOM", "=", sUOM);
		// With no node, the node condition is left out, so a header for any node can match.
		if(!YFCUtils.isVoid(sShipNodeKey))
					{
						sWhereBldr.appendAND().appendString("NODE","=",sShipNodeKey);
					}

		StringBuffer sAppender1=new StringBuffer(" AND EFFECTIVE_FROM_DATE = ( ");
		StringBuffer sSubQuery=new StringBuffer(" SELECT ");
		sSubQuery.append("max(EFFECTIVE_FROM_DATE) from YFS_ITEM_CNSPTN_PTTN_HDR");
		PLTQueryBuilder sAppender2 = new PLTQueryBuilder(false);
		sAppender2.appendYDate(ItemConsDBHome.getColumnName(("EffectiveFromDate")),"<=",env.getDBDate());

		// The same where builder is appended twice: once to the outer query and once inside the
		// max subquery. This way the latest effective date is taken only among headers with the
		// same org, item, UOM and node.
		sSqlBldr.appendQueryBuilder(sSelectBldr).appendQueryBuilder(sWhereBldr).append(sAppender1).append(sSubQuery).appendQueryBuilder(sWhereBldr).appendAND().
		appendQueryBuilder(sAppender2).appendCloseParenthesis();

		cat.debug("*******SQL query on item consumption header is"+ sSqlBldr.getReadableWhereClause());
		return sSqlBldr.getReadableWhereClause(true);
	}


	/**
	 * Writes classification-level consumable org shares into the caller's map. When no
	 * classification purpose, header or detail rows are found, the map is left unchanged.
	 */
	private void getPercentageShareaAtClassificationLevel(YFSContext env,
			String sEnterpriseInvOrg, String sItemId, String sUOM,
			String sShipNodeKey, HashMap invOrgAndPercentageShareConfigMap) {
		String sQuery=getSqlForClassificationCnsptnHdrTable(env,sEnterpriseInvOrg,sItemId,sUOM,sShipNodeKey);
		
		if(!YFCUtils.isVoid(sQuery))
		{			
			// This lookup can move hdrDate to the classification header's effective date.
			String sHdrKey=getHdrDateAndKey(env,sQuery,YFS_Classification_Consumption_Pattern_HeaderDBHome.getInstance());
	
			if(!YFCCommon.isVoid(sHdrKey))
			{
	
				PLTQueryBuilder bldr=getClassificationConsmptnPatternDtlWC(sHdrKey) ;
				List classificationCnsptnDtlList=YFS_Classification_Consumption_Pattern_DetailDBHome.getInstance().listWithWhere(env, bldr, 1000);
	
				if(!YFCCommon.isVoid(classificationCnsptnDtlList) && classificationCnsptnDtlList.size()!=0)
				{
					Iterator i=classificationCnsptnDtlList.iterator();
					while(i.hasNext())
					{
						
						YFS_Classification_Consumption_Pattern_Detail oClassificationCnsptnDtl=(YFS_Classification_Consumption_Pattern_Detail)i.next();
						
						invOrgAndPercentageShareConfigMap.put(oClassificationCnsptnDtl.getConsumable_Inventory_Org(),new Double(oClassificationCnsptnDtl.getPercentage_Share()));
					}
				}
			}
		
	}
	}
	
	/**
	 * Selects the classification consumption detail rows that belong to one header key.
	 */
	PLTQueryBuilder getClassificationConsmptnPatternDtlWC(String sHdrKey) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Classification_Consumption_Pattern_DetailDBHome.getInstance());
		qBldr.appendString("CLSSFTN_CNSPTN_PTTN_HDR_KEY","=", sHdrKey);
		return qBldr;
	}

	/**
	 * Builds the SQL text for the classification header in effect for the item's classification
	 * value. It returns an empty string when the item's organization has no CI classification
	 * purpose, and callers skip the classification level in that case.
	 */
	private String getSqlForClassificationCnsptnHdrTable(YFSContext env,String sEnterpriseInvOrg, String sItemId, String sUOM,
			String sShipNodeKey) {

		// Loads the item so that its organization code and its classification attribute can be
		// read.
		YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(env, sEnterpriseInvOrg, sItemId, "", sUOM);
		PLTQueryBuilder bldr = getClassificationPurposeWC(oItem) ;
		List classificationPurposeList=YFS_Classification_PurposeDBHome.getInstance().listWithWhere(env, bldr,1);
		String sItemClassification="";

		if(!YFCCommon.isVoid(classificationPurposeList) && classificationPurposeList.size()>0)
		{
			YFS_Classification_Purpose oClassificationPurpose=(YFS_Classification_Purpose)classificationPurposeList.get(0);
			cat.debug("Item classification to check is "+oClassificationPurpose.getAttribute_Name()+" for item "+ oItem.getItem_Id());
			// The purpose row names which item attribute holds the classification. That
			// attribute's value is then matched against the header's item classification column.
			sItemClassification=(String)oItem.getAttrForXMLName(oClassificationPurpose.getAttribute_Name());

			cat.debug("Item classification is"+sItemClassification+" for item "+sItemId);
			YFS_Classification_Consumption_Pattern_HeaderDBHome oCCPHDBHome=YFS_Classification_Consumption_Pattern_HeaderDBHome.getInstance();

			PLTQueryBuilder sSelectBldr =new PLTQueryBuilder(oCCPHDBHome,false);
			PLTQueryBuilder oCLSSFTNSUBQRY=new PLTQueryBuilder(oCCPHDBHome,false);

			sSelectBldr.append(" SELECT CLSSFTN_CNSPTN_PTTN_HDR_KEY as HDR_KEY, EFFECTIVE_FROM_DATE as EFFECTIVE_FROM_DATE" +
			" FROM YFS_CLSSFTN_CNSPTN_PTTN_HDR").appendWHERE();

			PLTQueryBuilder sbWhereClauseToGetCnsptnHdrBldr=new PLTQueryBuilder(oCCPHDBHome,false);
			// Unlike the item-level query, this filter has no UOM condition; it uses
			// classification, enterprise org and, when given, node.
			sbWhereClauseToGetCnsptnHdrBldr.appendString(oCCPHDBHome.getColumnName("ItemClassification"), "=" ,sItemClassification);
			sbWhereClauseToGetCnsptnHdrBldr.appendAND();
			sbWhereClauseToGetCnsptnHdrBldr.appendString(oCCPHDBHome.getColumnName("InventoryOrganization"), "=", sEnterpriseInvOrg);


			if(!YFCUtils.isVoid(sShipNodeKey))
			{
				sbWhereClauseToGetCnsptnHdrBldr.appendAND().appendString(oCCPHDBHome.getColumnName("Node"),"=",sShipNodeKey);
			}

			oCLSSFTNSUBQRY.appendAND().append(" EFFECTIVE_FROM_DATE ");

			PLTQueryBuilder oAppender1=new PLTQueryBuilder(oCCPHDBHome,false);
			oAppender1.append(" = ( SELECT MAX(EFFECTIVE_FROM_DATE) from YFS_CLSSFTN_CNSPTN_PTTN_HDR ").appendWHERE();

			PLTQueryBuilder oTimeStampEffectiveFromDateQry = new PLTQueryBuilder(oCCPHDBHome,false);
			oTimeStampEffectiveFromDateQry.appendAND().appendYDate(oCCPHDBHome.getColumnName("EffectiveFromDate"), "<=",env.getDBDate().getYDate());
			oTimeStampEffectiveFromDateQry.appendCloseParenthesis();

			// The query is assembled from the outer select with its filters, an AND on the
			// effective date, an equals to a max subquery that repeats the same filters, and a cap
			// at the database's current date followed by a closing parenthesis.
			sSelectBldr.appendQueryBuilder(sbWhereClauseToGetCnsptnHdrBldr).appendQueryBuilder(oCLSSFTNSUBQRY).appendQueryBuilder(oAppender1)
			.appendQueryBuilder(sbWhereClauseToGetCnsptnHdrBldr).appendQueryBuilder(oTimeStampEffectiveFromDateQry);

			cat.debug("*******SQL query on item consumption header is"+ sSelectBldr.getReadableWhereClause());	
			return sSelectBldr.getReadableWhereClause(true);
		}
		return "";

	}
	
	/**
	 * Selects the purpose row with code CI for the item's own organization code; the caller reads
	 * at most one row.
	 */
	PLTQueryBuilder getClassificationPurposeWC(YFS_Item oItem) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Classification_PurposeDBHome.getInstance());
		qBldr.append(" CLASSIFICATION_PURPOSE_CODE= 'CI'" ) ;
		qBldr.appendAND().appendString("ORGANIZATION_CODE","=", oItem.getOrganization_Code());
		return qBldr;
	}

	/**
	 * Returns one message per transfer record that is due, holding the record key, both orgs,
	 * items and UOMs, the quantity and a ship node. It returns null rather than an empty list when
	 * no record is due.
	 */
	public List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) throws Exception
	{
		cat.beginTimer("getJobs");
		if (cat.isVerboseEnabled()) cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(criteria) + ":" + YFCLogUtil.toString(lastMessageCreated));
		List oDocList = null;
		YFCElement oCritElem = YFCDocument.getDocumentFor(criteria).getDocumentElement();
		String sShipNode = oCritElem.getAttribute("Node");
		// Caps the number of records fetched per call; the default is 5,000 when the criteria omit
		// NumRecordsToBuffer.
		int iNumTasksToBuffer = oCritElem.getIntAttribute("NumRecordsToBuffer", 5000);
		YFCElement oLastMessageElem = null;
		String sLastTableKey = "";
		// The key of the last message built earlier is used to continue the scan after it, because
		// records are read in key order.
		if ( lastMessageCreated != null) 
		{
			oLastMessageElem = YFCDocument.getDocumentFor(lastMessageCreated).getDocumentElement();
			sLastTableKey = oLastMessageElem.getAttribute("InventoryOwnerTransferRecordKey");
		}

		List colMatch = getListOfInvTransferWithStatisticsUpdateDue((YFSContext)env,sLastTableKey, iNumTasksToBuffer,sShipNode);
		cat.debug("No of records obtained in get jobs"+ colMatch.size());
		if( colMatch.size() > 0)
		{
			oDocList = new ArrayList(colMatch.size());
			Iterator i = colMatch.iterator();
			while(i.hasNext())
			{
				YFS_Inventory_Ownership_Transfer_Record oMatch = (YFS_Inventory_Ownership_Transfer_Record) i.next();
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
				// A Node in the criteria overrides each record's own node key; without one, every
				// record must carry a node key.
				if(!YFCUtils.isVoid(sShipNode))
				{
					root.setAttribute("ShipNode",sShipNode);
				}
				else 
				{
					if(YFCUtils.isVoid(oMatch.getNode_Key()))
					{
						// Raised when neither the criteria nor the record supplies a node.
						throw new YFCException("YFS10151","");
					}
					else
					{
						root.setAttribute("ShipNode",oMatch.getNode_Key());
					}
				}

				cat.debug("element to be executed"+ root);
				oDocList.add(oDoc.getDocument());
			}
		}
		cat.endTimer("getJobs");
		return oDocList;
	}

	/**
	 * Reads up to iNumTasksToBuffer due transfer records after sLastKey, optionally limited to one
	 * node.
	 */
	private List getListOfInvTransferWithStatisticsUpdateDue(YFSContext oEnv, String sLastKey, int iNumTasksToBuffer, String sShipNode) {
		cat.beginTimer("getListOfInvTransferWithStatisticsUpdateDue");
		if (cat.isVerboseEnabled()) cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sLastKey + ":" + iNumTasksToBuffer);
		PLTQueryBuilder bldr = getInventoryOwnershipTransferWC(sLastKey,sShipNode) ;
		List colInvTransfers=YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance().listWithWhere(oEnv,bldr,iNumTasksToBuffer);
		cat.endTimer("getListOfInvTransferWithStatisticsUpdateDue");
		return colInvTransfers;
	}

	PLTQueryBuilder getInventoryOwnershipTransferWC(String sLastKey,String sShipNode) {
		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_Ownership_Transfer_RecordDBHome.getInstance());
		qBldr.append(" IS_STATISTICS_UPDATED IN ('N',' ')") ;
		if(!YFCUtils.isVoid(sShipNode))
		{
			qBldr.appendAND().appendString("NODE_KEY","=", sShipNode);
		}
		if ( !YFCUtils.isVoid(sLastKey)) {
			// Together with ordering by the same key, this lets each call resume after the last
			// key that was handed out.
			qBldr.appendAND().appendString("INV_OWN_TRANSFER_RCD_KEY", ">", sLastKey);
		}
		qBldr.appendOrderBy("INV_OWN_TRANSFER_RCD_KEY");
		return qBldr;
	}

	//variable to hold header timestamp 
	private YDate hdrDate=YDate.newDate();
}

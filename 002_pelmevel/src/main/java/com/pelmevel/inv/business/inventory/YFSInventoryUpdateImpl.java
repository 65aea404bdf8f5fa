package com.pelmevel.inv.business.inventory;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.inv.INVRuleDefn;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.YFSInventoryUpdate;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.omp.OMPFactory;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.sql.SQLException;
import java.sql.Statement;

public class YFSInventoryUpdateImpl 
	 	implements YFSInventoryUpdate,YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors, YFSTransactionEvents,YFSRulesDefn, INVRuleDefn
{

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryUpdateImpl.class);
	
    private static YFSInventoryUpdateImpl _instance = new YFSInventoryUpdateImpl();
    
    public static YFSInventoryUpdateImpl getInstance()
    {
        return _instance;
    }
	
	@Override
	public void updateFutureInventory( YFSContext oEnv, YFCDocument inDoc )
	{
		cat.beginTimer("updateFutureInventory");
		try
		{
			YFCNode rootNode = inDoc.getDocumentElement();
			
			processUpdates(oEnv, rootNode);
		}
		finally
		{
			cat.endTimer("updateFutureInventory");
		}
	}
	
	/**
	 * Parse the XML and process the various XML Tags and perform the respective actions.
	 * @param oEnv
	 * @param inXMLBuf
	 * @param eBufType
	 */
	public void updateFutureInventory( YFSContext oEnv, String inXMLBuf, int eBufType)
	{
		cat.beginTimer("updateFutureInventory");
		try
		{
			if( cat.isVerboseEnabled() )
				cat.verbose(inXMLBuf + ":" + String.valueOf(eBufType));
		
			YFCNode rootNode =
				YFCDocument.getDocumentFor(inXMLBuf).getDocumentElement();
	        processUpdates(oEnv, rootNode);
		}
		finally
		{
			cat.endTimer("updateFutureInventory");
		}        
	}
	
	/**
	 * Process the in DOM after populating the in structure.
	 */
	public void processUpdates(YFSContext oEnv, YFCNode rootNode)
	{
		cat.beginTimer("processUpdates");
		
		try 
		{
			if( cat.isVerboseEnabled() )
				cat.verbose(": " + rootNode);

			YFCNode nodeItem;
			// node type 1 is an element node
			if(rootNode.getNodeType() != 1 ||
					!YFCUtils.equals(rootNode.getNodeName(), "ShipNode"))	
				return;
			YFCElement tmpElement = (YFCElement) rootNode;
			
			String sShipNode = tmpElement.getAttribute("ShipNode");

			if (YFCUtils.isVoid(sShipNode))
				throw new YFCException("YFS10151", "");
			
			String sItemOrganization = tmpElement.getAttribute("OrganizationCode");
			
			boolean bDeleteAll = YFCUtils.equals(tmpElement.getAttribute("RemoveAllPreviousInformation"), "Y");
			if (bDeleteAll)
				deleteFutureInventoryForShipNode(oEnv, sShipNode);

			
			//We now process each of the item records
			for(nodeItem = rootNode.getFirstChild(); nodeItem != null; nodeItem = nodeItem.getNextSibling())
			{
				if( nodeItem.getNodeType() != 1 ||
						!YFCUtils.equals(nodeItem.getNodeName(), "Item") )
					continue;

				tmpElement = (YFCElement) nodeItem;

				if (!bDeleteAll)
					RemoveFutureInventory(oEnv, (YFCElement) nodeItem, sShipNode, sItemOrganization);

				AugmentFutureInventory(oEnv, (YFCElement) nodeItem, sShipNode, sItemOrganization);
			}
		}
		finally
		{
			cat.endTimer("processUpdates");
		}
	}

	/**
	 * On request delete all future inventory records for the specified ship node.
	 */
	public void deleteFutureInventoryForShipNode(YFSContext oEnv, String sShipNode)
	{
		String stDeleteTime = YFCEntityDBHome.formatTimestamp(YDate.getLowDate());	

		PLTQueryBuilder pltQueryBuilder = new PLTQueryBuilder();
		pltQueryBuilder.appendString("SHIPNODE_KEY","=",sShipNode);
		pltQueryBuilder.appendAND();
		pltQueryBuilder.appendYDate("ETA","<>",YDate.getLowDate());

		YFS_Inventory_SupplyDBHome.getInstance().deleteWithWhere(oEnv,pltQueryBuilder);
		YFS_Inventory_Supply_AddnlDBHome.getInstance().deleteWithWhere(oEnv,pltQueryBuilder);
	}

		
	/**
	 * Remove supplies from Node+Item
	 */
	public void RemoveFutureInventory(YFSContext oEnv, YFCElement eItem, String sShipNode, String sItemOrganization)
	{
		YFCNodeList lstRemovals = eItem.getElementsByTagName("Remove");
		if(lstRemovals.getLength() <= 0)
			return;


		String sItemID = eItem.getAttribute("ItemID");

		if (YFCUtils.equals(sItemID,""))
			return;

		YFS_INVENTORY_MAIN_STRUCT oInv = getInvStruct(oEnv, sShipNode,sItemOrganization, eItem);
		if (oInv.oInventoryItem == null)
		{
			YFCException ex = new YFCException("YFS10345");
			ex.setAttribute( "OrganizationCode",
					eItem.getAttribute("OrganizationCode") );
			ex.setAttribute("ItemID",
					eItem.getAttribute("ItemID") );
			ex.setAttribute("ProductClass",
					eItem.getAttribute("ProductClass") );
			ex.setAttribute("UnitOfMeasure",
					eItem.getAttribute("UnitOfMeasure") );
			throw ex;
		}

		oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(
                oEnv, 
                oInv.oInventoryOrgItemXref.sOrganizationCode,
                oInv.oInventoryOrgItemXref.sItemId,
                oInv.oInventoryOrgItemXref.sProductClass,
                oInv.oInventoryOrgItemXref.sUOM);

		String stDeleteTime = YFCEntityDBHome.formatTimestamp(YDate.getLowDate());	

		//prepare a query with all the common constraints from the items array 
		PLTQueryBuilder commonConstQBldr = new PLTQueryBuilder()
							.appendString("SHIPNODE_KEY","=",sShipNode)
							.appendAND()
							.appendString("INVENTORY_ITEM_KEY","=",oInv.oInventoryItem.getInventory_Item_Key())
							.appendAND()
							.appendYDate("ETA","<>",YDate.getLowDate());
	
		PLTQueryBuilder qBldrConstSQL = new PLTQueryBuilder(false)
							.append("DELETE FROM YFS_INVENTORY_SUPPLY")
							.appendQueryBuilder(commonConstQBldr);

		PLTQueryBuilder qBldrConstAddnlSQL = new PLTQueryBuilder(false)
							.append("DELETE FROM YFS_INVENTORY_SUPPLY_ADDNL")
							.appendQueryBuilder(commonConstQBldr);
				
		Statement stmt = null;		

		try
		{				
			stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, (YFCEntityDBHome) YFS_Inventory_SupplyDBHome.getInstance()).createStatement();	

			boolean bAttributePassed = false;
			for (int i=0; i<lstRemovals.getLength(); i++)
            {
                YFCElement eRemovalElement = (YFCElement) lstRemovals.item(i);
                YFCNodeList lstSupplies = eRemovalElement.getElementsByTagName("SupplyDetails");
                if(lstSupplies != null)
                {
                    boolean IBATriggerUpdated = false;
                    for(int j = 0; j < lstSupplies.getLength(); j++)
                    {
                        // Query Builder for attribute Conditions
                        PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

                        bAttributePassed = formSqlRemoveFutureInventory(oEnv, sShipNode, oInv,(YFCElement)lstSupplies.item(j), qBldr );

					
                        if (bAttributePassed)
                        {
                            String sSupplyDeleteSql = qBldrConstSQL.getReadableWhereClause(true) + qBldr.getReadableWhereClause(true);
                            String sSupplyAddnlDeleteSql = qBldrConstAddnlSQL.getReadableWhereClause(true) + qBldr.getReadableWhereClause(true);

                            cat.debug("**********sSupplyDeleteSql: " + sSupplyDeleteSql);
                            cat.debug("**********sSupplyAddnlDeleteSql: " + sSupplyAddnlDeleteSql);
						
                            stmt.executeUpdate(sSupplyDeleteSql);
                            stmt.executeUpdate(sSupplyAddnlDeleteSql);
						
                            if(!IBATriggerUpdated)
                            {
                                String sSupplyType = ((YFCElement)lstSupplies.item(j)).getAttribute("SupplyType");
                                if(!YFCCommon.isVoid(sSupplyType))
                                {
                                    readUseIBARules(oEnv, oInv);
                                    if(oInv.bUseIBARule && isIBAAllowed( oEnv, oInv.oItem, sShipNode ))
                                    {
                                        YFS_Inventory_Supply_Type supplyType = INVInventoryConfigHolder.getInstance(oEnv).getSupplyDefinition(oEnv, sSupplyType);
                                        if(YFCCommon.equals(supplyType.getTrigger_Item_Based_Allocation(), "Y"))
                                        {
                                            OMPFactory.getInstance().getIBATriggerManager().triggerIBARunRequired(
                                                oEnv, 
                                                oInv.oInventoryItem.getOrganization_Code(), 
                                                oInv.oInventoryItem.getItem_Id(), 
                                                oInv.oInventoryItem.getUom(), 
                                                oInv.oInventoryItem.getProduct_Class(), 
                                                sShipNode);

                                            IBATriggerUpdated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }  		
			//execute the monitor rules if the monitor rules exist and attribute condition passes
			readMonitorRulesBasedOnRules(oEnv, oInv);
            boolean bMonRuleExists = (oInv.oInvMonitorRule != null && !YFCCommon.equals(oInv.oInvMonitorRule.getDisable_Flag(), "Y")) || (oInv.oNodeLevelInvMonitorRule != null && !YFCCommon.equals(oInv.oNodeLevelInvMonitorRule.getDisable_Flag(), "Y"));
            if((bMonRuleExists) && bAttributePassed)
            {
                INVTransactionCache transactionCache = (INVTransactionCache)oEnv.getTransactionCache("INV");
                transactionCache.updateActivityQuantity(oEnv, oInv.sOrganizationCode,oInv.sInventoryItemKey, oInv.sShipNode,-99.0,YDate.newDate(oEnv.getDBDate().getTime()));
            }
		}
		catch( SQLException ex )
		{
			throw new YFCException( ex );
		}
		finally
		{
			YFSDBHome.closeStatement( stmt );
		}
	}

	/**
	 * Append the where clause for a delete based on one SupplyDetails element of a remove tag.
	 * @param oEnv
	 * @param sShipNode
	 * @param oInv
	 * @param eOneSupply
	 * @param qBldr builder that receives the attribute conditions
	 * @return whether the delete is to be performed
	 */
	private boolean formSqlRemoveFutureInventory(YFSContext oEnv, String sShipNode, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement eOneSupply, PLTQueryBuilder qBldr)
	{
		YDate FromETA = eOneSupply.getYDateAttribute("FromETA");
		YDate ToETA = eOneSupply.getYDateAttribute("ToETA");
		String sSupplyType = eOneSupply.getAttribute("SupplyType");
		String sSupplyReferenceType = eOneSupply.getAttribute("SupplyReferenceType");
		String sSupplyReference = eOneSupply.getAttribute("SupplyReference");
		String sSupplyLineReference = eOneSupply.getAttribute("SupplyLineReference");
		String sSegment = eOneSupply.getAttribute("Segment");
        String sSegmentType = eOneSupply.getAttribute("SegmentType");
		YDate ShipByDate = eOneSupply.getYDateAttribute("ShipByDate");

		if (!YFCCommon.isVoid(FromETA))
		{
			qBldr.appendAND().appendYDate("ETA",">=",FromETA);
		}

		if (!YFCCommon.isVoid(ToETA))
		{
			qBldr.appendAND().appendYDate("ETA","<=",ToETA);
		}

		if (!YFCUtils.isVoid(sSupplyType))
		{
			qBldr.appendAND().appendString("SUPPLY_TYPE","=",sSupplyType);
		}

		if (!YFCUtils.isVoid(sSupplyReferenceType))
		{
			qBldr.appendAND().appendString("SUPPLY_REFERENCE_TYPE", "=", sSupplyReferenceType);
		}

		if (!YFCUtils.isVoid(sSupplyReference))
		{
			qBldr.appendAND().appendString("SUPPLY_REFERENCE", "=", sSupplyReference);
		}

		if (!YFCUtils.isVoid(sSupplyLineReference))
		{
			qBldr.appendAND().appendString("SUPPLY_LINE_REFERENCE", "=", sSupplyLineReference);
		}

		if (!YFCCommon.isVoid(ShipByDate))
		{
			qBldr.appendAND().appendYDate("SHIP_BY_DATE", "=", ShipByDate);
		}

		boolean bAttrubutePassed = false;
		if (!YFCCommon.isVoid(sSegment)) 
		{
			qBldr.appendAND().appendString("SEGMENT", "=", sSegment);		
            bAttrubutePassed = true;
		} 
        // No segment passed: match a blank segment
        else
        {
            qBldr.appendAND().appendString("SEGMENT", "=", " ");
            bAttrubutePassed = true;
        }

        if (!YFCCommon.isVoid(sSegmentType)) 
        {
            qBldr.appendAND().appendString("SEGMENT_TYPE", "=", sSegmentType);      
            bAttrubutePassed = true;
        }
        else
        {
            qBldr.appendAND().appendString("SEGMENT_TYPE", "=", " ");
            bAttrubutePassed = true;
        }
			
		YFS_Inventory_Tag oTagInfo = YFS_Inventory_Tag.newInstance(oEnv);
		oTagInfo.setLot_Number(eOneSupply.getAttribute("LotNumber"));
			
		YFCElement lotElement = eOneSupply.getChildElement("Lot");
		if (lotElement != null)
			oTagInfo.setAttributes(lotElement);
			
		YFCElement tagElement = eOneSupply.getChildElement("Tag");
		if (tagElement != null)
			oTagInfo.setAttributes(tagElement);	
			
		if (oInv.oItem != null && oInv.oItem.isTagCaptureRequired(7, sShipNode, ""))
		{
			YFS_Inventory_Tag oTag = getTagRecordFromCriteria( oEnv, oTagInfo, oInv.oItem, oInv.oInventoryItem.getInventory_Item_Key() );
			if( oTag != null )
			{
				qBldr.appendAND().appendString("Inventory_Tag_Key", "=", oTag.getInventory_Tag_Key());
                bAttrubutePassed = true;
			}
		}			

		return bAttrubutePassed;
		
	}

	/**
	 * Process augment entries
	 * @param oEnv
	 * @param eItem
	 * @param sShipNode
	 */
	public void AugmentFutureInventory(YFSContext oEnv, YFCElement eItem, String sShipNode, String sItemOrganizationCode)
	{
		YFCNodeList lstAdditions = eItem.getElementsByTagName("Augment");
		if(lstAdditions.getLength()<=0)
		{
			return;
		}
		if(!YFCUtils.isVoid(eItem.getAttribute("ItemID")))
		{
			YFS_INVENTORY_MAIN_STRUCT oInv = getInvStruct(oEnv, sShipNode, sItemOrganizationCode, eItem);			
			YFS_INVENTORY_UPDATE_STRUCT stUpd;

			for(int i =0; i<lstAdditions.getLength();i++)
			{
                YFCElement eAugmentElement = (YFCElement) lstAdditions.item(i);
			    YFCNodeList lstSupplies = eAugmentElement.getElementsByTagName("SupplyDetails");
				if(lstSupplies != null)
				{
					for(int j = 0; j < lstSupplies.getLength(); j++)
					{
						YFCElement eOneSupply = (YFCElement)lstSupplies.item(j);
						stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
						stUpd.oInv = oInv;
						stUpd.oInv.bAlwaysLocks = true;
						cat.debug("oInv.bAlwaysLocks = true");
						stUpd.sShipNode = sShipNode;
						stUpd.dQuantity = eOneSupply.getDoubleAttribute("Quantity");
					
						YFS_Inventory_Supply oSupply;
						YFS_Inventory_Tag oTagInfo;
						if (stUpd.dQuantity<0)
						{
							stUpd.dQuantity = -1*stUpd.dQuantity;
							oSupply = stUpd.oPassedFromSupply = YFS_Inventory_Supply.newInstance(oEnv);
							oTagInfo = stUpd.oPassedFromTagInfo = YFS_Inventory_Tag.newInstance(oEnv);
						}
						else	
						{
							oSupply = stUpd.oPassedToSupply = YFS_Inventory_Supply.newInstance(oEnv);
							oTagInfo = stUpd.oPassedToTagInfo = YFS_Inventory_Tag.newInstance(oEnv);
						}
					
						stUpd.sSupplyReference = eOneSupply.getAttribute("SupplyReference");
						stUpd.sSupplyLineReference = eOneSupply.getAttribute("SupplyLineReference");
						stUpd.sSupplyReferenceType = eOneSupply.getAttribute("SupplyReferenceType");
					
						stUpd.dUnitCost = eOneSupply.getDoubleAttribute("UnitCost");
						stUpd.sCurrency = eOneSupply.getAttribute("Currency");

						//populate the supply record
						oSupply.setShipnode_Key(sShipNode);
					
						oSupply.setSupply_Type(eOneSupply.getAttribute("SupplyType"));
						if(YFCUtils.isVoid(oSupply.getSupply_Type()))
							throw new YFCException("YFSI10006", "Supply Type is blanks");
					
						oSupply.setSupply_Reference(eOneSupply.getAttribute("SupplyReference"));
						oSupply.setSupply_Line_Reference(eOneSupply.getAttribute("SupplyLineReference"));
						oSupply.setSupply_Reference_Type(eOneSupply.getAttribute("SupplyReferenceType"));
						oSupply.setAvailability_Type("TRACK");
					
						oSupply.setShip_By_Date(eOneSupply.getYDateAttribute("ShipByDate"));
						oSupply.setEta(eOneSupply.getYDateAttribute("ETA"));
						oSupply.setSegment(eOneSupply.getAttribute("Segment"));
                        oSupply.setSegment_Type(eOneSupply.getAttribute("SegmentType"));
					
						//	Populate the Tag Information
						oTagInfo.setLot_Number(eOneSupply.getAttribute("LotNumber"));
						oTagInfo.setLot_Attribute1(eOneSupply.getAttribute("LotAttribute1"));
						oTagInfo.setLot_Attribute2(eOneSupply.getAttribute("LotAttribute2"));
						oTagInfo.setLot_Attribute3(eOneSupply.getAttribute("LotAttribute3"));
						oTagInfo.setLot_Key_Reference(eOneSupply.getAttribute("LotKeyReference"));
						oTagInfo.setLot_Manufacture_Date(eOneSupply.getYDateAttribute("ManufacturingDate"));
								
						YFCElement lotElement = eOneSupply.getChildElement("Lot");
						if (lotElement != null)
							oTagInfo.setAttributes(lotElement);
							
						YFCElement tagElement = eOneSupply.getChildElement("Tag");
						if (tagElement != null)
							oTagInfo.setAttributes(tagElement);
					
						stUpd.sAdjustmentType = "FUTURE";
						stUpd.bValidateTagInfo = true;
						if (!YFCCommon.isVoid(eOneSupply.getAttribute("ValidateTagInformation")))
							stUpd.bValidateTagInfo = eOneSupply.getBooleanAttribute("ValidateTagInformation");

						if( stUpd.dQuantity != 0.0 )
							adjustInventory(oEnv, stUpd);
					}
				}
			}
		}
		else
		{
			YFCException ex = new YFCException("YFS10047");
			ex.setAttribute("Node ", "Augment");
			throw ex;
		}
	}
	
}

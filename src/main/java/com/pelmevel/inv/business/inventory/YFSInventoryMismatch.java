/*
 * Compares a ship node's inventory snapshot, given as an InventorySnapShot XML, with the supply
 * stored in the database, and can adjust the stored inventory to match. getInventoryMismatch
 * parses the ShipNode element and turns each Item's child elements into
 * YFS_Inventory_Supply_Mismatch records. It then loads database supply for the whole node or only
 * for the listed items, and pairs records through processSupplies and sameSupply. The flags
 * bProcessed and bNew and the quantities dDiffQty and dShipNodeQty on those records carry the
 * result from computeMismatch to applyMismatch and createOutXML. For that reason computeMismatch
 * must run before the other two.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Addnl;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.inv.YFS_INVENTORY_UPDATE_STRUCT;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YFSInventoryMismatch implements YFSConsts, YFSAPILiterals,YFSErrors,YFSTransactionEvents, YFSRulesDefn
{
	/**
	 * Shared logger; used only for the lock debug messages in getInvStruct and applyMismatch.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSInventoryMismatch.class);
	/**
	 * The class declares no instance fields, so one shared instance serves every caller.
	 */
	private static YFSInventoryMismatch _instance = new YFSInventoryMismatch();
	public static YFSInventoryMismatch getInstance()
	{
		return _instance;
	}

	/**
	 * Runs one mismatch check from a local XML file and prints the resulting XML. The run is
	 * committed only if no exception escapes first.
	 */
	public static void main(String argv[]) throws Exception
	{
		YFSContext oEnv = null;
		oEnv = new YCPContext("sampleuser", "sampleuser");
		YFCDocument doc = null;
		File x = new File("c:/orion/Inventory/XMLs/getInventoryMismatch.xml");
		FileReader xml = new FileReader(x);
		doc = YFCDocument.parse(xml);
		YFCElement root = doc.getDocumentElement();
		String sAppDifferences = root.getAttribute("ApplyDifferences");
		// Boolean parsing gives true only for the text "true" in any case, so ApplyDifferences="Y"
		// leaves the differences unapplied.
		boolean bAppDifferences = (new Boolean(sAppDifferences)).booleanValue();
		String outXML = YFSInventoryMismatch.getInstance().getInventoryMismatch(oEnv, doc.getString(),0,bAppDifferences);
		System.out.println(outXML);
		oEnv.commit();
	}

	/**
	 * Parses the request, gathers snapshot and database supply, computes the differences,
	 * optionally applies them, and returns the differences as XML.
	 */
	public String getInventoryMismatch(YFSContext oEnv, String inXMLBuf, int eBufType, boolean bApplyDifferences)
	{

		YFCDataBuf dbuf = new YFCDataBuf();

		//processing starts with the assumption that ship node name is supplied in the input XML

		String sFunctionName = "getInventoryMismatch";
		// Comparing all lots is the default; only the flags checked below can turn it off.
		String sCompareAllInventoryLots = "Y";
		boolean bCompareAllInventoryLots = true;

		try
		{
     		boolean bComplete = true;

			YFCNode rootNode = YFCDocument.getDocumentFor(inXMLBuf).getDocumentElement();
			YFCNode nodeShipNode = getShipNodeFromXML(rootNode);

			if (nodeShipNode == null)
			{
				YFCException ex = new YFCException("YFS10013"); // XML validation failed.
				ex.setAttribute("Expected Node ","ShipNode");
				throw ex;
			} 


			YFCElement eleShipNode = (YFCElement) nodeShipNode;

			String sShipNode = eleShipNode.getAttribute("ShipNode");

			if (YFCUtils.isVoid(sShipNode))
			{
				YFCException ex = new YFCException("YFS10151"); // throw no shipnode error.
				throw ex;
			}


			// Only the exact value "Y" marks the snapshot complete; a missing flag or "N" means a
			// partial snapshot.
			String completeFlag = eleShipNode.getAttribute("CompleteInventoryFlag");
			String sItemOrganization = eleShipNode.getAttribute("ItemOrganizationCode");

			if (!YFCUtils.equals(completeFlag, "Y"))
			{
				bComplete = false;
			}

			sCompareAllInventoryLots = eleShipNode.getAttribute("CompareAllInventoryLotsFlag");

			// Lot comparison is switched off only for a partial snapshot with the flag "N". For
			// example, CompleteInventoryFlag="Y" with CompareAllInventoryLotsFlag="N" still
			// compares all lots.
			if ((YFCUtils.equals(sCompareAllInventoryLots, "N")) && (!bComplete))
			{
				bCompareAllInventoryLots = false;
			}

			// Side output of getInSupplyCollection: one inventory item per Item element, in
			// document order.
			List colInvItemCollection = new ArrayList();

			List colInSupply = getInSupplyCollection(oEnv, eleShipNode, sItemOrganization, colInvItemCollection, bComplete);
			Collections.sort(colInSupply, new YFSInvInventoryItemComparator());
			List colDBSupply = new ArrayList();

			// For a partial snapshot, database supply is read item by item. Supply of items absent
			// from the snapshot is never loaded, so it is neither reported nor adjusted.
			if (!bComplete)
			{
				for (int i=0; i < colInvItemCollection.size(); i++)
				{
					List colTempSupply = getDBSupplyCollection(oEnv, sShipNode, ((YFS_Inventory_Item)colInvItemCollection.get(i)).getInventory_Item_Key(), true);
					colDBSupply.addAll(colTempSupply);
				}
			}
			else
			{
				// For a complete snapshot, the node's whole supply is loaded. The item key " " is
				// ignored because bUseItemID is false.
				colDBSupply = getDBSupplyCollection(oEnv, sShipNode, " ", false);
			}

			// Input supplies with no database match are appended to colDBSupply, so from here on
			// that list holds every result record.
			computeMismatch(oEnv, colInSupply, colDBSupply);

			// Sorting happens after computeMismatch so that the appended new supplies are ordered
			// together with the database ones.
			Collections.sort(colDBSupply, new YFSInvInventoryItemComparator());
			if (bApplyDifferences)
			{
				// Runs before createOutXML; applyMismatch restores each record's quantity, so the
				// output still shows the database quantity.
				applyMismatch(oEnv, colDBSupply, sShipNode, bComplete, bCompareAllInventoryLots);
			}

			String outXML = createOutXML(oEnv, colDBSupply, sShipNode, bComplete, bCompareAllInventoryLots);

			return outXML;

		}
		catch (YFCException ex)
		{
			// Only YFCException is rewrapped with the method name; other runtime exceptions
			// propagate unchanged.
			YFCException yex = new YFCException(ex, "YFS10266");
			yex.setAttribute("MethodName", sFunctionName);
			throw yex;

		}
	}

	/**
	 * Checks that the root is the InventorySnapShot element and returns its first ShipNode child
	 * element. It returns null when there is none, and any later ShipNode siblings are ignored.
	 */
	protected YFCNode getShipNodeFromXML(YFCNode rootNode)
	{
		YFCNode shipNode = null;
		
		// Node type 1 is the DOM element type, so text or comment roots are rejected too.
		if ((rootNode.getNodeType() != 1) || (!(YFCUtils.equals("InventorySnapShot", rootNode.getNodeName()))))
		{
			YFCException ex = new YFCException("YFS10013"); // XML validation failed.
			ex.setAttribute("Expected Root Node ","InventorySnapShot");
			ex.setAttribute("Actually received Node ",rootNode.getNodeName());
			throw ex;
		}

		//get the first ShipNode child element
		for(shipNode=rootNode.getFirstChild(); (shipNode!=null) && ((shipNode.getNodeType()!=1) || (!(YFCUtils.equals("ShipNode", shipNode.getNodeName()))));
							shipNode=shipNode.getNextSibling()) ;

		return shipNode;
	}


	/**
	 * Builds a supply record for every element child of every Item element under the ship node.
	 * Only SupplyDetails children get quantity, type and tag data. Other child names still add a
	 * record carrying just the item key, node and inventory item.
	 */
	public List getInSupplyCollection(YFSContext oEnv, YFCElement shipNode, String sItemOrganization, List colInvItemCollection, boolean bComplete)
	{
		YFCDataBuf dbuf = new YFCDataBuf();
		String sFunctionName = "processShipNode";
		List colInSupply = new ArrayList();


		for(YFCNode childNode=shipNode.getFirstChild(); childNode!=null; childNode=childNode.getNextSibling())
		{
			if(childNode.getNodeType()==1)//process only elements
			{

			String childName = childNode.getNodeName();
				if (YFCUtils.equals("Item", childName))
				{
					// process item
					YFCElement eleChild = (YFCElement)childNode;
					// Resolves the item through the inventory update object of the given item
					// organization; the resulting structure is shared by all supplies of this
					// Item.
					YFS_INVENTORY_MAIN_STRUCT oInv = INVFactory.getInstance().getInventoryUpdate(oEnv, sItemOrganization).getInvStruct(oEnv, shipNode.getAttribute("ShipNode"), sItemOrganization, eleChild);

					if (oInv.oInventoryItem == null)
					{
										// Creates the inventory item record when none exists. This
										// happens even when the caller does not apply differences.
										oInv.oInventoryItem = INVFactory.getInstance().getInventoryUpdate(oEnv, sItemOrganization).insertInventoryItem(oEnv, oInv.oInventoryOrgItemXref.sOrganizationCode, oInv.oInventoryOrgItemXref.sItemId, oInv.oInventoryOrgItemXref.sUOM, oInv.oInventoryOrgItemXref.sProductClass);
					}

					// Added before its children are read, so an Item with no children still drives
					// a database read in partial mode.
					colInvItemCollection.add(oInv.oInventoryItem);

					for(YFCNode supplyNode=childNode.getFirstChild(); supplyNode!=null; supplyNode=supplyNode.getNextSibling())
					{
						if(supplyNode.getNodeType()==1)//process only elements
						{
							YFS_Inventory_Supply_Mismatch oSupply = new YFS_Inventory_Supply_Mismatch(oEnv);
							oSupply.oInv = oInv;
							oSupply.setInventory_Item_Key(oInv.oInventoryItem.getInventory_Item_Key());
							oSupply.setShipnode_Key(shipNode.getAttribute("ShipNode"));
							oSupply.setInvItem (oInv.oInventoryItem);
							String supplyName = supplyNode.getNodeName();

							if (YFCUtils.equals("SupplyDetails", supplyName))
							{	
								populateSupplyDetails(oEnv, (YFCElement)supplyNode, oSupply);
							}
							colInSupply.add(oSupply);
						}		

					}

				}
			}
		}
		return colInSupply;
	}

	/**
	 * Builds the WHERE clause for either the supply table or, for any other table code, the
	 * additional supply table. The filter is always by ship node, and also by item key when
	 * bUseItemID is set.
	 */
	protected PLTQueryBuilder getDBSupplySql(YFSContext oEnv, String sShipNode, String sItemKey, boolean bUseItemID, String sEntity)
	{
		PLTQueryBuilder sWhere;
		boolean isSupplyTable = YFCCommon.equals(sEntity, YFS_Inventory_Supply.getTableCode());

		if(isSupplyTable)
		{
				sWhere = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome.getInstance(),true);
		}
		else
		{
				sWhere = new PLTQueryBuilder(YFS_Inventory_Supply_AddnlDBHome.getInstance(),true);
		}

		sWhere.appendString("SHIPNODE_KEY", "=",sShipNode);

		if (bUseItemID)
		{
			sWhere.appendAND().appendString("INVENTORY_ITEM_KEY", "=", sItemKey);
		}
		return sWhere;
	}



	/**
	 * Reads the node's supply as a union of plain supply and summarized additional supply, and
	 * wraps each row as a mismatch record.
	 */
	public List getDBSupplyCollection(YFSContext oEnv, String sShipNode, String sItemKey, boolean bUseItemID)
	{


		StringBuffer sbSql = new StringBuffer();
		String sFunctionName = "readCurrentSupply";

		String sInvSupplyKey = "";

			PLTQueryBuilder sSupplyWhereClause = getDBSupplySql(oEnv, sShipNode, sItemKey, bUseItemID,YFS_Inventory_Supply.getTableCode());

			List tempList = new ArrayList();

			List colSupply = new ArrayList();



				// Grouping on every supply dimension collapses additional supply rows into one
				// summarized row per supply.
				PLTQueryBuilder sSupplyAddnlWhereClause = getDBSupplySql(oEnv, sShipNode, sItemKey, bUseItemID,YFS_Inventory_Supply_Addnl.getTableCode())
						.appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");
				String sOrderByClause = "INVENTORY_ITEM_KEY";
				String sQtyConditionInSupplyWhereClause = null;
				tempList = YFSAvailabilityManagerImpl.getInstance().readSupplyListUnionSummarizedSupplyAddnl(oEnv, null, sSupplyWhereClause, sSupplyAddnlWhereClause, sOrderByClause, sQtyConditionInSupplyWhereClause);
				for (int i=0;i<tempList.size();i++)
				{
					YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply) tempList.get(i);
					YFS_Inventory_Supply_Mismatch oSupplyMismatch = new YFS_Inventory_Supply_Mismatch(oEnv);
					oSupplyMismatch.copyFrom(oSupply);
					// Default difference removes the whole database quantity. For example, a row
					// of 10 with no snapshot match gets dDiffQty -10; processSupplies overwrites
					// this when a match is found.
					oSupplyMismatch.dDiffQty = -oSupply.getQuantity();
					// When the item key is void or its row is missing, the record keeps no
					// inventory item and no inventory structure.
					if (!YFCUtils.isVoid(oSupplyMismatch.getInventory_Item_Key()))
					{
						YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oSupplyMismatch.getInventory_Item_Key());
						if (oInvItem != null)
						{
							oSupplyMismatch.setInvItem(oInvItem);
							oSupplyMismatch.oInv = getInvStruct(oEnv, oSupplyMismatch.getShipnode_Key(), oInvItem);
						}
					}

					colSupply.add(oSupplyMismatch);
				}


            return colSupply;

	}/*getDBSupplyCollection*/


	/**
	 * Builds an inventory structure from a stored inventory item for use when adjusting
	 * database-only supply.
	 */
	private YFS_INVENTORY_MAIN_STRUCT getInvStruct(YFSContext oEnv, String sShipNode, YFS_Inventory_Item oInvItem)
	{
		YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();

		oInv.sItemId = oInvItem.getItem_Id();
		oInv.sProductClass = oInvItem.getProduct_Class();
		oInv.sUOM = oInvItem.getUom();
		oInv.sShipNode = sShipNode;

		// getShipNode receives the partly filled structure, with item and node fields already set.
		YFS_Ship_Node oShipNode = YFSAvailabilityManagerImpl.getInstance().getShipNode(oEnv, oInv, sShipNode);

		oInv.sOrganizationCode = oInvItem.getOrganization_Code();
		// The item organization is the ship node's owner, or the item's own organization when the
		// owner key is void.
		oInv.sItemOrganizationCode = oShipNode.getOwner_Key();

		if(YFCUtils.isVoid(oInv.sItemOrganizationCode))
		{
			oInv.sItemOrganizationCode = oInv.sOrganizationCode;
		}

		oInv.oInventoryItem = oInvItem;

		//get the item key
		if (oInv.oInventoryItem != null)
		{
			oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
		}
		else
		{
			oInv.sInventoryItemKey = "";
		}


		// Sets bAlwaysLocks on the structure; applyMismatch sets it again before each adjustment.
		oInv.bAlwaysLocks = true;
		cat.debug("oInv.bAlwaysLocks = true");

		return oInv;
	}


	/**
	 * Matches each snapshot supply, in sorted order, against the database list. Each call may
	 * extend that list.
	 */
	public void computeMismatch(YFSContext oEnv, List colInSupply, List colDBSupply)
	{

		List tempList = new ArrayList();
		for (int i=0;i<colInSupply.size();i++)
		{
			YFS_Inventory_Supply_Mismatch oInSupply = (YFS_Inventory_Supply_Mismatch) colInSupply.get(i);
			processSupplies(oEnv, oInSupply, colDBSupply);
		}
	}

	/**
	 * The first unclaimed database record that sameSupply accepts is claimed; each database record
	 * can match only one snapshot supply. For example, database 10 against snapshot 7 gives
	 * dDiffQty -3 and dShipNodeQty 7. A second identical snapshot supply then finds nothing and
	 * becomes new.
	 */
	public void processSupplies(YFSContext oEnv, YFS_Inventory_Supply_Mismatch oInSupply, List colDBSupply)
	{
		//loop through the corresponding supplies from DB and
		//If supply found, put the difference of these two quantities in diffQty

		boolean bFound = false;

		for (int i=0;i<colDBSupply.size();i++)
		{
			YFS_Inventory_Supply_Mismatch oDBSupply = (YFS_Inventory_Supply_Mismatch) colDBSupply.get(i);
			if (!oDBSupply.bProcessed && sameSupply(oEnv,oInSupply, oDBSupply ))
				{
					bFound = true;
					oDBSupply.bProcessed = true;
					oDBSupply.dDiffQty  = oInSupply.getQuantity() - oDBSupply.getQuantity();
					oDBSupply.dShipNodeQty   = oInSupply.getQuantity();
					return;
				}
		}
		//The ship node has a supply that the DB does not have
		if (!bFound)
		{
			// Add into the list so that this can be added into database
			oInSupply.bNew = true;
			// Marked processed so that it is never claimed by a later snapshot supply after being
			// appended.
			oInSupply.bProcessed = true;
			// A new supply's difference is its full snapshot quantity, e.g. 5 becomes +5.
			oInSupply.dDiffQty   = oInSupply.getQuantity();
			oInSupply.dShipNodeQty  = oInSupply.getQuantity();
			colDBSupply.add(oInSupply);
			return;
		}
	}



	/**
	 * Fills a snapshot supply from a SupplyDetails element, resolving its tag, type, quantity and
	 * dates.
	 */
	protected void populateSupplyDetails(YFSContext oEnv, YFCElement supplyNode, YFS_Inventory_Supply_Mismatch oSupply)
	{
		YFS_Inventory_Tag oInvTagCriteria = YFS_Inventory_Tag.newInstance(oEnv);
		oInvTagCriteria.setAttributes(supplyNode);
		// tag fields can be specified on the supply element as well as on its "Tag" child - Tag level attributes are applied last
		YFCElement tagElement = supplyNode.getChildElement("Tag");
		if(tagElement != null)
		{
				oInvTagCriteria.setAttributes(tagElement);
		}
		// Item details come from the organization item cross-reference resolved in
		// getInSupplyCollection.
		oSupply.oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oSupply.oInv.oInventoryOrgItemXref.sOrganizationCode, oSupply.oInv.oInventoryOrgItemXref.sItemId, oSupply.oInv.oInventoryOrgItemXref.sProductClass, oSupply.oInv.oInventoryOrgItemXref.sUOM);

		YFS_Inventory_Tag oInvTag = null;
		// Rejects with INV10028 when the item requires tag capture at this node but no tag
		// attribute was supplied.
		if ((oSupply.oInv.oItem!= null)&&(oInvTagCriteria != null)&&(oSupply.oInv.oItem.isTagCaptureRequired(7, oSupply.getShipnode_Key(), "")) && oInvTagCriteria.areAllAttributesEmpty())
		{
				YFCException ex = new YFCException("INV10028");
				throw ex;
		}
		// A stored tag record is looked up only for items whose tag control flag is "Y" or "S",
		// and only when some tag attribute was given.
		if((oSupply.oInv.oItem != null)&&(!oInvTagCriteria.areAllAttributesEmpty()) && (YFCCommon.equals(oSupply.oInv.oItem.getTag_Control_Flag(), "Y") || YFCCommon.equals(oSupply.oInv.oItem.getTag_Control_Flag(), "S")))		
		{
			oInvTag = INVFactory.getInstance().getInventoryUpdate(oEnv, oSupply.oInv.getInvItemOrg()).getTagRecordFromCriteria(oEnv, oInvTagCriteria, oSupply.oInv.oItem, oSupply.getInventory_Item_Key());
		}
		// Without a stored record, the criteria become the tag and the tag key stays unset, so
		// sameSupply compares void tag keys.
		if (oInvTag == null) {
			oSupply.setTag( oInvTagCriteria);
		} else {
			oSupply.setTag(oInvTag);
			oSupply.setInventory_Tag_Key(oInvTag.getInventory_Tag_Key());
		}	

		oSupply.setSegment_Type(supplyNode.getAttribute("SegmentType"));
		oSupply.setSegment(supplyNode.getAttribute("Segment"));
		oSupply.setSupply_Type(supplyNode.getAttribute("SupplyType"));
		oSupply.setSupply_Reference(supplyNode.getAttribute("SupplyReference"));
		oSupply.setSupply_Reference_Type(supplyNode.getAttribute("SupplyReferenceType"));

		// Missing supply type defaults to ONHAND, matching the default used in applyMismatch.
		if(YFCUtils.isVoid(oSupply.getSupply_Type()))
		{
			oSupply.setSupply_Type("ONHAND");
		}

		oSupply.setQuantity(supplyNode.getDoubleAttribute("Quantity"));
		YDate dDate = supplyNode.getYDateAttribute("ShipByDate");
		// A missing ShipByDate becomes the current database time. For time-sensitive items,
		// sameSupply then matches only a stored date that formats the same way.
		if(dDate == null) {
		     dDate = YDate.newDate(oEnv.getDBDate().getTime());
                }
		oSupply.setShip_By_Date (dDate);
		// ETA is stored but never compared by sameSupply.
		oSupply.setEta(supplyNode.getYDateAttribute("ETA"));
	}


	/**
	 * Two supplies are the same when item, segment type, segment, supply type and supply reference
	 * type and reference all match. Time-sensitive items must also share the ship-by date, and
	 * both supplies must have the same tag key. Owner and ETA are not compared.
	 */
	protected boolean sameSupply(YFSContext oEnv, YFS_Inventory_Supply_Mismatch o1, YFS_Inventory_Supply_Mismatch o2)
	{
		if (!(
				YFCUtils.equals(o1.getInventory_Item_Key(), o2.getInventory_Item_Key())
				&& YFCUtils.equals(o1.getSegment_Type(), o2.getSegment_Type())
				&& YFCUtils.equals(o1.getSegment(), o2.getSegment())
				&& YFCUtils.equals(o1.getSupply_Type(), o2.getSupply_Type())
				&& YFCUtils.equals(o1.getSupply_Reference_Type(), o2.getSupply_Reference_Type())
				&& YFCUtils.equals(o1.getSupply_Reference(), o2.getSupply_Reference())
			))
				{
					return false;
				}
		//also compare shipbydate and Tag for Timesensitive and Tag based items
		YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, o1.getInvItem().getOrganization_Code(),
												 o1.getInvItem().getItem_Id(),
                                                o1.getInvItem().getProduct_Class(),
                                                o1.getInvItem().getUom());
		if (oItem != null)
		{
			if (YFCUtils.equals(oItem.getTime_Sensitive(),"Y"))
			{//if entries are for same time sensitive item and have different ship by dates,then their supplies are different
				YDate oVal1 = o1.getShip_By_Date();
				YDate oVal2 = o2.getShip_By_Date();
				// Dates are compared as text in APP_FORMAT, so they match when equal at that
				// format's precision.
				String sVal1 = YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, oVal1);
				String sVal2 = YFCUtils.getFormattedTimeStamp(YFCUtils.APP_FORMAT, oVal2);
				if (!YFCUtils.equals(sVal1,sVal2))
				{
					return false;
				}
			}
			//if the two supply entries have different tag keys, then their supply is different
			String sVal1 = o1.getInventory_Tag_Key();
			String sVal2 = o2.getInventory_Tag_Key();
			if (!YFCUtils.equals(sVal1,sVal2))
			{
				return false;
			}
			if (YFCUtils.isVoid(sVal1)) //now sVal2 is also void
			{
				// With both tag keys void, a serial-tracked ("S") snapshot supply that carries tag
				// details never matches.
				if(o1.oInv.oItem != null && o1.getTag() != null &&
					!o1.getTag().areAllAttributesEmpty() && YFCCommon.equals(o1.oInv.oItem.getTag_Control_Flag(), "S"))
				{//serial tracked item with tag details but no tag record: treat as a different supply
				 	 return false;
				 }//endif(item is serial tracked)
			}//endif(sVal1 is void)
		}//endif(YFS_Item was found)
		return true;
	}   /*sameSupply*/

	/**
	 * Sends one ADJUSTMENT per result record, with reason Inventory_Mismatch, through
	 * adjustInventory.
	 */
	public void applyMismatch(YFSContext oEnv, List colSupply, String sShipNode, boolean bComplete, boolean bCompareAllInventoryLots)
	{

		for (int i=0;i<colSupply.size();i++)
		{
			YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
			stUpd.sShipNode = sShipNode;
			YFS_Inventory_Supply_Mismatch oSupply = (YFS_Inventory_Supply_Mismatch) colSupply.get(i);

			// With lot comparison off, database records the snapshot did not mention are left
			// unchanged.
			if ((!bCompareAllInventoryLots) && (oSupply.bProcessed == false))
			{
				continue;
			}

			oSupply.oInv.bAlwaysLocks = true;
			cat.debug("oInv.bAlwaysLocks = true");

			stUpd.oInv = oSupply.oInv;
			stUpd.sAdjustmentType = "ADJUSTMENT";

			// Matched records adjust by snapshot minus database quantity, and new records by their
			// full snapshot quantity.
			stUpd.dQuantity = oSupply.dDiffQty;

			if (YFCUtils.isVoid(oSupply.getSupply_Type()))
				{
					oSupply.setSupply_Type("ONHAND");
				}

			//correct the sign of the quantity in case of setting the inventory to 0.
			if ((!oSupply.bProcessed) && bComplete)
			{
				// Unmatched database supply in a complete snapshot is adjusted by minus its
				// quantity, e.g. 10 becomes -10, leaving zero.
				stUpd.dQuantity = (-1.0)*oSupply.getQuantity();
			}

			//ensure that addnl supply does not get persisted with the intermediate supply key,
			//thus overwriting the quantity.
			if (YFCCommon.equals(oSupply.getInventory_Supply_Key(),"SUPPLY_ADDNL_KEY"))
				oSupply.setInventory_Supply_Key("");

			//pass supplyObj to adjustinventory so that it does not have to query for supplies again
			stUpd.oPassedToSupply = oSupply;
			// The passed supply temporarily carries the adjustment as its quantity. For example,
			// with database 10 and difference -3, it holds -3 during the call and 10 again
			// afterwards, which createOutXML prints as ActualQuantity.
			double tmpQty = oSupply.getQuantity();
			stUpd.oPassedToSupply.setQuantity(stUpd.dQuantity);
			//also pass on the tag details if any were entered
			if (!YFCCommon.isVoid(oSupply.getTag()) && !oSupply.getTag().areAllAttributesEmpty())
			{
				// The tag goes to the adjustment only when at least one tag attribute is set.
				stUpd.oPassedToTagInfo  = oSupply.getTag();
			}
			//Initialize reason code to Mismatch.
			stUpd.sReasonCode =  "Inventory_Mismatch";
			INVFactory.getInstance().getInventoryUpdate(oEnv, oSupply.oInv.getInvItemOrg()).adjustInventory(oEnv, stUpd);

			//restore the original value to use further in the output.
			oSupply.setQuantity(tmpQty);
			//reload the tag in the output if the original values on this supply was other than void.
			if(!YFCCommon.isVoid(oSupply.getInventory_Tag_Key()))
			{
				// Reloads the tag only for records that had a tag key, so the output reflects the
				// tag as stored.
				oSupply.reloadTag();
			}
		}
	}


	/**
	 * Writes one Item element under Items for each result record with a non-zero difference. For
	 * example, database 10 and snapshot 10 gives no element. Unmatched database records are
	 * included only when lot comparison is on.
	 */
	public String createOutXML(YFSContext oEnv,List colSupply, String sShipNode, boolean bComplete, boolean bCompareAllInventoryLots)
	{
		YFCDocument doc = YFCDocument.createDocument();
		YFCElement root = doc.createElement("Items");
		doc.appendChild(root);

		YFCElement item = null;

		String sItemKey = null;


		for (int i=0;i<colSupply.size();i++)
		{
			YFS_Inventory_Supply_Mismatch oSupply = (YFS_Inventory_Supply_Mismatch) colSupply.get(i);

			if ((oSupply.bProcessed == true) || ((oSupply.bProcessed == false) && (bCompareAllInventoryLots)))
			{
				if (oSupply.dDiffQty != 0)
				{
					item = doc.createElement("Item");
					root.appendChild(item);
					sItemKey = oSupply.getInventory_Item_Key();


					// Item details supply UnitCost, which is written only when the item is found.
					YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oSupply.getInvItem().getOrganization_Code(),
												 oSupply.getInvItem().getItem_Id(),
                                                oSupply.getInvItem().getProduct_Class(),
                                                oSupply.getInvItem().getUom());
					oSupply.oItem = oItem;

					item.setAttribute("ShipNode", oSupply.getShipnode_Key());
                                	item.setAttribute("ItemID", oSupply.getInvItem().getItem_Id());
                                	item.setAttribute("ProductClass", oSupply.getInvItem().getProduct_Class());
                                	item.setAttribute("UnitOfMeasure", oSupply.getInvItem().getUom());
					item.setAttribute("InventoryOrganizationCode", oSupply.getInvItem().getOrganization_Code());
					if (oItem != null)
						item.setAttribute("UnitCost", oItem.getUnit_Cost());

					item.setAttribute("SupplyType", oSupply.getSupply_Type());
					// Quantity is the difference, and ExpectedQuantity is the quantity reported by
					// the ship node.
					item.setAttribute("Quantity", oSupply.dDiffQty);
					item.setAttribute("ExpectedQuantity", oSupply.dShipNodeQty);

					// A new supply's own quantity is its snapshot quantity, so its database
					// quantity is written as 0.0.
					if(oSupply.bNew)
					{
							item.setAttribute("ActualQuantity", "0.0");
					}
					else
					{
							item.setAttribute("ActualQuantity", oSupply.getQuantity());
					}
					item.setAttribute("ShipByDate", oSupply.getShip_By_Date());

					//get the other details to print for tagged items
					if (oSupply.getTag() != null )
					{
						if (!YFCUtils.isVoid(oSupply.getTag().getLot_Number()))
						{
							item.setAttribute("LotNumber", oSupply.getTag().getLot_Number());
						}
						if (!YFCUtils.isVoid(oSupply.getTag().getLot_Attribute1()))
						{
							item.setAttribute("LotAttribute1", oSupply.getTag().getLot_Attribute1());
						}
						if (!YFCUtils.isVoid(oSupply.getTag().getLot_Attribute2()))
						{
							item.setAttribute("LotAttribute2", oSupply.getTag().getLot_Attribute2());
						}
						if (!YFCUtils.isVoid(oSupply.getTag().getLot_Attribute3()))
						{
							item.setAttribute("LotAttribute3", oSupply.getTag().getLot_Attribute3());
						}
						if (!YFCUtils.isVoid(oSupply.getTag().getLot_Key_Reference()))
						{
							item.setAttribute("LotReference", oSupply.getTag().getLot_Key_Reference());
						}
						if (oSupply.getTag().getLot_Manufacture_Date() != null)
						{
							item.setAttribute("ManufacturingDate", oSupply.getTag().getLot_Manufacture_Date().getString(YFCUtils.XML_FORMAT));

						}
						//place the whole tag element on the output XML, without its housekeeping attributes

						YFCDocument outTemplateDoc = YFCDocument.createDocument();
						YFCElement templateRoot = outTemplateDoc.createElement("Tag");
						outTemplateDoc.appendChild(templateRoot);
						// The tag is built into the output document using a template whose root is
						// Tag.
						YFCElement tagElm = oSupply.getTag().getXML(item.getOwnerDocument(),templateRoot,"Tag");
						removeHouseKeepingFieldsFromTagElem(tagElm);
						item.appendChild(tagElm);
					}
				}
 			}
		}

		try
		{
			// Any serialization failure is wrapped in YFCException.
			StringWriter write = new StringWriter();
			doc.serialize(write);
			return write.toString();
		}
		catch(Exception ex)
		{
			throw new YFCException(ex);
		}
	}
	/**
	 * Strips audit and lock attributes from the output Tag element, each only if present.
	 */
	private void removeHouseKeepingFieldsFromTagElem(YFCElement eTagElem)
	{
		if(eTagElem.hasAttribute("Createprogid")){
			eTagElem.removeAttribute("Createprogid");
		}
		if(eTagElem.hasAttribute("Modifyprogid")){
			eTagElem.removeAttribute("Modifyprogid");
		}
		if(eTagElem.hasAttribute("Modifyts")){
			eTagElem.removeAttribute("Modifyts");
		}
		if(eTagElem.hasAttribute("Createts")){
			eTagElem.removeAttribute("Createts");
		}
		if(eTagElem.hasAttribute("Lockid")){
			eTagElem.removeAttribute("Lockid");
		}
		if(eTagElem.hasAttribute("Createuserid")){
			eTagElem.removeAttribute("Createuserid");
		}
		if(eTagElem.hasAttribute("Modifyuserid")){
			eTagElem.removeAttribute("Modifyuserid");
		}
	}

}

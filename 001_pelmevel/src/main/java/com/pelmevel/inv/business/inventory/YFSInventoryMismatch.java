/*
 * Compares an inventory snapshot for one ship node, given as XML, with the supply records stored
 * for that node, then reports the differences and can apply them. getInventoryMismatch drives the
 * flow. It reads the ShipNode element and turns each element under each Item into an input supply.
 * It reads stored supplies either for just the snapshot's items or for the whole node, and pairs
 * them through computeMismatch and sameSupply. Each stored supply starts with a difference of
 * minus its own quantity; a match sets it to input minus stored, and an unmatched input is
 * appended to the stored list as a new supply. That merged list then feeds applyMismatch, which
 * posts adjustments, and createOutXML, which lists the nonzero differences.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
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
import com.pelmevel.yfc.util.YFCDate;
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

/**
 * Holds no state beyond the static logger and the shared instance returned by getInstance; all
 * working state lives in the supply lists passed from method to method.
 */
public class YFSInventoryMismatch implements YFSConsts, YFSAPILiterals,
		YFSErrors, YFSTransactionEvents, YFSRulesDefn {
	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSInventoryMismatch.class);
	private static YFSInventoryMismatch _instance = new YFSInventoryMismatch();

	public static YFSInventoryMismatch getInstance() {
		return _instance;
	}

	/**
	 * Stand-alone driver that parses a snapshot file and prints the resulting XML. A missing
	 * ApplyDifferences, or any value other than a case-insensitive true, leaves the differences
	 * unapplied. The final commit makes any applied adjustments persist.
	 */
	public static void main(String args[]) throws Exception {
		YFSContext oEnv = null;
		oEnv = new YCPContext("testuser", "testuser");
		YFCDocument doc = null;
		File file = new File(
				"c:/orion/Inventory/XMLs/getInventoryMismatch.xml");

		FileReader xml = new FileReader(file);
		doc = YFCDocument.parse(xml);
		YFCElement root = doc.getDocumentElement();
		String sAppDifferences = root.getAttribute("ApplyDifferences");
		boolean bAppDifferences = Boolean.valueOf(sAppDifferences)
				.booleanValue();
		String outXML = YFSInventoryMismatch.getInstance()
				.getInventoryMismatch(oEnv, doc.getString(),
						0, bAppDifferences);
		System.out.println(outXML);
		oEnv.commit();
	}

	/**
	 * Returns the mismatch report XML for the snapshot in inXMLBuf, applying the differences first
	 * when bApplyDifferences is true. Any YFCException raised by the steps below is rewrapped as
	 * YFS10266 with this method's name, so callers see one error code with the cause attached.
	 */
	public String getInventoryMismatch(YFSContext oEnv, String inXMLBuf,
			int eBufType, boolean bApplyDifferences) {
		// variables
		// -----------------------------------------------------------------------
		YFCDataBuf pbInBuf = new YFCDataBuf();
		String sFunctionName = "getInventoryMismatch";

		String compareAllInventoryLots = "Y";
		boolean bCompareAllInventoryLots = true;
		// -----------------------------------------------------------------------
		// START
		// -----------------------------------------------------------------------
		try {
			// A snapshot counts as complete only when CompleteInventoryFlag is exactly Y; a
			// complete snapshot is compared against every stored supply at the node, not just the
			// supplies of the items it lists.
			boolean bComplete = true;
			YFCNode rootNode = YFCDocument.getDocumentFor(inXMLBuf)
					.getDocumentElement();
			// Raise an error saying invalid xml if the shipnode not present
			YFCNode nodeShipNode = getShipNodeFromXML(rootNode);
			if (nodeShipNode == null) {
				YFCException ex = new YFCException("YFS10013");
				ex.setAttribute("Expected Node ", "ShipNode");
				throw (ex);
			}
			YFCElement eleShipNode = (YFCElement) nodeShipNode;
			String sShipNode = eleShipNode.getAttribute("ShipNode");
			if (YFCUtils.isVoid(sShipNode)) {
				YFCException ex = new YFCException("YFS10151");
				throw (ex);
			}
			String completeFlag = eleShipNode
					.getAttribute("CompleteInventoryFlag");
			String sItemOrganization = eleShipNode
					.getAttribute("ItemOrganizationCode");
			if (!YFCUtils.equals(completeFlag, "Y")) {
				bComplete = false;
			}
			// Lots absent from the snapshot are left alone only when this flag is N and the
			// snapshot is partial. A complete snapshot compares every lot whatever the flag says,
			// and so does a missing flag.
			compareAllInventoryLots = eleShipNode
					.getAttribute("CompareAllInventoryLotsFlag");
			if (YFCUtils.equals(compareAllInventoryLots, "N")
					&& bComplete == false) {
				bCompareAllInventoryLots = false;
			}
			// Filled by getInSupplyCollection with one inventory item per Item element, in
			// document order, so that a partial snapshot can limit the stored-supply read to those
			// items.
			List colInvItemCollection = new ArrayList();
			List colInSupply = getInSupplyCollection(oEnv, eleShipNode,
					sItemOrganization, colInvItemCollection, bComplete);

			// The order of the inputs matters in processSupplies: when two inputs share the same
			// keys, the earlier one claims the stored supply and the later one becomes a new
			// supply.
			Collections.sort(colInSupply);// We can sort as the list is in memory.
			List colDBSupply = new ArrayList();

			// Partial snapshot: one query per listed item key, with the results concatenated.
			// Complete snapshot: one query for the whole node, where the blank item key is ignored
			// because bUseItemID is false.
			if (!bComplete) {
				for (int i = 0; i < colInvItemCollection.size(); i++) {
					List colTempSupply = getDBSupplyCollection(oEnv,
							sShipNode,
							((YFS_Inventory_Item) colInvItemCollection.get(i))
									.getInventory_Item_Key(), true);
					colDBSupply.addAll(colTempSupply);
				}
			} else {
				colDBSupply = getDBSupplyCollection(oEnv, sShipNode, " ", false);
			}
			// computeMismatch changes colDBSupply in place, setting differences on matched rows
			// and appending unmatched inputs. It therefore has to run before the sort, the apply
			// step and the report, which all read the merged list.
			computeMismatch(oEnv, colInSupply, colDBSupply);
			Collections.sort(colDBSupply);
			if (bApplyDifferences) {
				applyMismatch(oEnv, colDBSupply, sShipNode, bComplete,
						bCompareAllInventoryLots);
			}
			String outXML = createOutXML(oEnv, colDBSupply, sShipNode,
					bComplete, bCompareAllInventoryLots);
			return outXML;
		} catch (YFCException ex) {
			YFCException yex = new YFCException(ex, "YFS10266");
			yex.setAttribute("MethodName", sFunctionName);
			throw yex;
		}
	}

	/**
	 * Requires an element root named InventorySnapShot and otherwise throws YFS10013 with the
	 * expected and received names. Returns the first element child named ShipNode, or null when
	 * there is none, which the caller turns into its own YFS10013.
	 */
	protected YFCNode getShipNodeFromXML(YFCNode rootNode) {
		YFCNode shipNode = null;
		// node type 1 is an element node
		if (rootNode.getNodeType() == 1
				&& YFCUtils.equals("InventorySnapShot", rootNode.getNodeName())) {

			shipNode = rootNode.getFirstChild();
			// Iterate through all nodes till we find the first node having
			// name as SHIPNODE
			while (shipNode != null) {
				if (shipNode.getNodeType() == 1
						&& YFCUtils.equals("ShipNode", shipNode.getNodeName()))
					break;
				shipNode = shipNode.getNextSibling();
			}
		} else {
			YFCException ex = new YFCException("YFS10013");
			ex.setAttribute("Expected Root Node ", "InventorySnapShot");
			ex.setAttribute("Actually received Node ", rootNode.getNodeName());
			throw (ex);
		}
		return shipNode;
	}

	/**
	 * Builds one mismatch supply for each element child of each Item under the ship node, and
	 * records each Item's inventory item in colInvItemCollection. An Item that appears twice in
	 * the snapshot is recorded twice.
	 */
	public List getInSupplyCollection(YFSContext oEnv, YFCElement shipNode,
			String sItemOrganization, List colInvItemCollection,
			boolean bComplete) {
		// -----------------------------------------------------------------------
		// variables
		// -----------------------------------------------------------------------
		YFCDataBuf pbInBuf = new YFCDataBuf();
		String sFunctionName = "processShipNode";

		List colInSupply = new ArrayList();
		String childName;
		String supplyName;

		// -----------------------------------------------------------------------
		// START
		// -----------------------------------------------------------------------
		// iterate through all the nodes under Shipnode
		for (YFCNode childNode = shipNode.getFirstChild(); childNode != null;
		childNode = childNode.getNextSibling()) {
			if (childNode.getNodeType() != 1)
				continue;
			childName = childNode.getNodeName();
			if (YFCUtils.equals("Item", childName)) {
				YFCElement eleChild = (YFCElement) childNode;
				// get the details about the inventory and populate the input
				// structures
				YFS_INVENTORY_MAIN_STRUCT oInv = YFSInventoryUpdateImpl
						.getInstance().getInvStruct(oEnv,
								shipNode.getAttribute("ShipNode"),
								sItemOrganization,
								eleChild);
				// An item that has no inventory item record yet gets one inserted from the
				// cross-reference details, so every input supply carries an inventory item key to
				// match on.
				if (oInv.oInventoryItem == null) {
					oInv.oInventoryItem = YFSInventoryUpdateImpl.getInstance()
							.insertInventoryItem(oEnv,
									oInv.oInventoryOrgItemXref.sOrganizationCode,
									oInv.oInventoryOrgItemXref.sItemId,
									oInv.oInventoryOrgItemXref.sUOM,
									oInv.oInventoryOrgItemXref.sProductClass);
				}
				// Added once per Item element, before its supplies are read, even when the Item
				// has no element children.
				colInvItemCollection.add(oInv.oInventoryItem);
				// iterate through the children of the item to get the supply
				// details
				for (YFCNode supplyNode = childNode.getFirstChild(); supplyNode != null;
				supplyNode = supplyNode.getNextSibling()) {
					// continue only when it is an element
					if (supplyNode.getNodeType() != 1)
						continue;
					// Every element child yields a supply, but only SupplyDetails fills in its
					// type, quantity, dates and tag. Any other element is added carrying just the
					// item key, the ship node and the inventory item.
					YFS_Inventory_Supply_Mismatch oSupply = new YFS_Inventory_Supply_Mismatch(
							oEnv);
					// populateSupplyDetails reads oInv and its cross-reference, so oInv must be
					// set before that call.
					oSupply.oInv = oInv; // used in processsupply
					oSupply.setInventory_Item_Key(oInv.oInventoryItem
							.getInventory_Item_Key());
					oSupply.setShipnode_Key(shipNode
							.getAttribute("ShipNode"));
					oSupply.setInvItem(oInv.oInventoryItem);
					supplyName = supplyNode.getNodeName();
					if (YFCUtils.equals("SupplyDetails", supplyName)) {
						populateSupplyDetails(oEnv,
								(YFCElement) supplyNode,
								oSupply);

					}
					colInSupply.add(oSupply);
				}
			}
		}
		return colInSupply;
	}// end processShipNode

	/**
	 * Selects supply rows at the ship node whose ETA equals YFCDate.LOW_DATE, narrowed to one
	 * inventory item key when bUseItemID is true.
	 */
	protected PLTQueryBuilder getDBSupplySql(YFSContext oEnv, String sShipNode,
			String sItemKey, boolean bUseItemID) {

		PLTQueryBuilder sWhere = new PLTQueryBuilder(YFS_Inventory_SupplyDBHome
				.getInstance(), true);
		sWhere
				.appendString("SHIPNODE_KEY", "=",
						sShipNode);
		sWhere.appendAND().appendYDate("ETA", "=",
				YFCDate.LOW_DATE);
		if (bUseItemID) {
			sWhere.appendAND().appendString(
					"INVENTORY_ITEM_KEY", "=", sItemKey);
		}
		return sWhere;
	}

	/**
	 * Reads the stored supply through the summarized supply read, grouped on every key column.
	 * Each result therefore stands for one distinct combination of item, tag, owner, node, supply
	 * type, segment, dates, references and availability type. Each row is wrapped as a mismatch
	 * supply, in item key order.
	 */
	public List getDBSupplyCollection(YFSContext oEnv, String sShipNode,
			String sItemKey, boolean bUseItemID) {
		// Variables
		// -----------------------------------------------------------------------
		StringBuffer sLogBuf = new StringBuffer();
		String sFunctionName = "readCurrentSupply";
		String sInvSupplyKey = "";

		PLTQueryBuilder sWhere = getDBSupplySql(oEnv,
				sShipNode, sItemKey, bUseItemID);
		List tempList = new ArrayList();
		// list to store the current supply..
		List colSupply = new ArrayList();
		YFS_Inventory_Supply oSupply;

		// -----------------------------------------------------------------------
		// START
		// -----------------------------------------------------------------------
		
		int iCtr;
		PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(sWhere);
		sSupplyAddnlWhereClause.appendGroupBy("INVENTORY_ITEM_KEY, "
				+ "INVENTORY_TAG_KEY, "
				+ "TAG_NUMBER, "
				+ "OWNER_KEY, " + "SHIPNODE_KEY"
				+ ", " + "SUPPLY_TYPE" + ", " + "SEGMENT" + ", " + "SEGMENT_TYPE"
				+ ", " + "ETA" + ", " + "SHIP_BY_DATE"
				+ ", " + "SUPPLY_REFERENCE_TYPE" + ", " + "SUPPLY_REFERENCE"
				+ ", " + "SUPPLY_LINE_REFERENCE"
				+ ", " + "AVAILABILITY_TYPE");

		String sOrderByClause = "ORDER BY INVENTORY_ITEM_KEY";
		String sQtyConditionInSupplyWhereClause = null;
		tempList = YFSAvailabilityManagerImpl.readSupplyListUnionSummarizedSupplyAddnl(
				oEnv, null, sWhere, sSupplyAddnlWhereClause,
				sOrderByClause, sQtyConditionInSupplyWhereClause);
		for (iCtr = 0; iCtr < tempList.size(); iCtr++) {
			oSupply = (YFS_Inventory_Supply) tempList.get(iCtr);

			YFS_Inventory_Supply_Mismatch oSupplyMismatch = new YFS_Inventory_Supply_Mismatch(
					oEnv);
			oSupplyMismatch.copyFrom(oSupply);
			// until matched with an input supply, the whole quantity counts
			// as a negative difference
			oSupplyMismatch.dDiffQty = -oSupply.getQuantity();
			// load the inventory item to build the inventory structure for
			// this supply
			if(!YFCUtils.isVoid(oSupplyMismatch.getInventory_Item_Key()))
			{
				// The item record provides the ids that sameSupply, applyMismatch and createOutXML
				// read through getInvItem. A row whose item key is blank, or whose item is not
				// found, gets neither an item nor an inventory structure.
				YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome
				.getInstance().selectWithPK(oEnv, oSupplyMismatch.getInventory_Item_Key());
				if(oInvItem != null)
				{
					oSupplyMismatch.setInvItem(oInvItem);
					oSupplyMismatch.oInv = getInvStruct(oEnv,oSupplyMismatch.getShipnode_Key(),oInvItem);
				}
			}
			colSupply.add(oSupplyMismatch);
		}
		return colSupply;

	}
	
	/**
	 * Builds, from the item record rather than from XML, the inventory structure that
	 * adjustInventory receives for a stored supply. The item organization code comes from the ship
	 * node's owner key, falling back to the item's own organization code. For example, a node with
	 * a blank owner key gives both codes the same value.
	 */
	private YFS_INVENTORY_MAIN_STRUCT getInvStruct(YFSContext oEnv, String sShipNode, YFS_Inventory_Item oInvItem){
		YFS_INVENTORY_MAIN_STRUCT oInv = new YFS_INVENTORY_MAIN_STRUCT();
		oInv.sItemId = oInvItem.getItem_Id();
		oInv.sProductClass=oInvItem.getProduct_Class();
		oInv.sUOM = oInvItem.getUom();
			oInv.sShipNode = sShipNode;
		//get the org code
			YFS_Ship_Node oShipNode = YFSAvailabilityManagerImpl.getInstance()
					.getShipNode(oEnv, oInv, sShipNode);
			oInv.sOrganizationCode = oInvItem.getOrganization_Code();
			oInv.sItemOrganizationCode = oShipNode.getOwner_Key();
			if (YFCUtils.isVoid(oInv.sItemOrganizationCode)) {
				oInv.sItemOrganizationCode = oInv.sOrganizationCode;
			}
			//end orgcode
			oInv.oInventoryItem = oInvItem;
			if (oInv.oInventoryItem != null) {
				oInv.sInventoryItemKey = oInv.oInventoryItem
						.getInventory_Item_Key();
			} else
				oInv.sInventoryItemKey = "";

			oInv.bAlwaysLocks = true;
			cat.debug("oInv.bAlwaysLocks = true");
			return oInv;
	}

	/**
	 * Matches the input supplies one at a time in list order, so an earlier input claims a stored
	 * supply before a later input with the same keys.
	 */
	public void computeMismatch(YFSContext oEnv, List colInSupply,
			List colDBSupply) {
		List colFinalSupply = new ArrayList();

		for (int i = 0; i < colInSupply.size(); i++) {
			YFS_Inventory_Supply_Mismatch oInSupply = (YFS_Inventory_Supply_Mismatch) colInSupply
					.get(i);
			processSupplies(oEnv, oInSupply, colDBSupply);
		}
	}

	/**
	 * Pairs the input supply with the first stored supply that is still unmatched and has the same
	 * keys. Example: input 10 against stored 7 marks the stored row processed, with difference 3
	 * and expected quantity 10. With no match, the input joins the list as new, with a difference
	 * equal to its own quantity. Because it is marked processed, a later input with identical keys
	 * cannot pair with it and is appended separately.
	 */
	public void processSupplies(YFSContext oEnv,
			YFS_Inventory_Supply_Mismatch oInSupply,
			List colDBSupply) {
		boolean bFound = false;
		for (int i = 0; i < colDBSupply.size(); i++) {
			YFS_Inventory_Supply_Mismatch oDBSupply = (YFS_Inventory_Supply_Mismatch)colDBSupply.get(i);
			// skip the supplies that were already matched
			if (!oDBSupply.bProcessed && 
						sameSupply(oEnv, oInSupply,
					oDBSupply)) {
				bFound = true;
				oDBSupply.bProcessed = true;
				oDBSupply.dDiffQty = (oInSupply.getQuantity() - oDBSupply
						.getQuantity());
				oDBSupply.dShipNodeQty = oInSupply.getQuantity();
				return;
			}
		}
		if (!bFound) {
			// add this as the new supply to the original list
			oInSupply.bNew = true;
			oInSupply.bProcessed = true;
			oInSupply.dDiffQty = oInSupply.getQuantity();
			oInSupply.dShipNodeQty = oInSupply.getQuantity();
			colDBSupply.add(oInSupply);
		}
		return;
	}

	/**
	 * Fills an input supply from a SupplyDetails element: its tag, segment, supply type,
	 * references, quantity and dates. oSupply.oInv must already hold the cross-reference, because
	 * the item details are looked up from it.
	 */
	protected void populateSupplyDetails(YFSContext oEnv,
			YFCElement supplyNode, YFS_Inventory_Supply_Mismatch oSupply) {
		// variables
		YFS_Inventory_Tag oInvTagCriteria = YFS_Inventory_Tag.newInstance(oEnv);
		// populate the tag criteria from the supply details and the
		// optional Tag child element
		oInvTagCriteria.setAttributes(supplyNode);
		YFCElement tagElement = supplyNode.getChildElement("Tag");
		if(tagElement != null)
			oInvTagCriteria.setAttributes(tagElement);
		
		oSupply.oInv.oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, 
								oSupply.oInv.oInventoryOrgItemXref.sOrganizationCode,
								oSupply.oInv.oInventoryOrgItemXref.sItemId,
								oSupply.oInv.oInventoryOrgItemXref.sProductClass,
								oSupply.oInv.oInventoryOrgItemXref.sUOM
								);

		// --------------------------------------------------------------

		YFS_Inventory_Tag oInvTag = null;
		// a lot is required when tag capture is required but no tag
		// attributes were passed
		if(oSupply.oInv.oItem != null && oInvTagCriteria != null && oSupply.oInv.oItem.isTagCaptureRequired(7, oSupply.getShipnode_Key(), "") && oInvTagCriteria.areAllAttributesEmpty())
		{
			// The supply is rejected here, before any tag lookup is made and before any of its
			// fields are set.
			YFCException ex = new YFCException("INV10028");
			throw (ex);
		}
		// look up the tag record only for tag controlled items
			if (oSupply.oInv.oItem != null
					&& !oInvTagCriteria.areAllAttributesEmpty()
					&& (YFCCommon.equals(
							oSupply.oInv.oItem.getTag_Control_Flag(),
							"Y") || YFCCommon.equals(
							oSupply.oInv.oItem.getTag_Control_Flag(),
							"S"))) {
				oInvTag = YFSInventoryUpdateImpl.getInstance()
						.getTagRecordFromCriteria(oEnv,
								oInvTagCriteria, oSupply.oInv.oItem,
								oSupply.getInventory_Item_Key());
			}
		// Without a stored tag record, the criteria object itself becomes the tag and the tag key
		// stays blank. sameSupply then matches on that blank key, together with its S-flag check.
		if (oInvTag == null) {
			oSupply.setTag(oInvTagCriteria);//so sets the attrs, inventory tag key blank
		} else {
			oSupply.setTag(oInvTag);
			oSupply.setInventory_Tag_Key(oInvTag.getInventory_Tag_Key());
		}
		oSupply.setSegment_Type(supplyNode.getAttribute("SegmentType"));
		oSupply.setSegment(supplyNode.getAttribute("Segment"));
		oSupply.setSupply_Type(supplyNode.getAttribute("SupplyType"));
		oSupply.setSupply_Reference(supplyNode
				.getAttribute("SupplyReference"));
		oSupply.setSupply_Reference_Type(supplyNode
				.getAttribute("SupplyReferenceType"));
		// A missing SupplyType defaults to ONHAND, the same default applyMismatch gives to stored
		// rows.
		if (YFCUtils.isVoid(oSupply.getSupply_Type())) {
			oSupply.setSupply_Type("ONHAND");
		}
		oSupply.setQuantity(supplyNode.getDoubleAttribute("Quantity"));
		YDate dDate = supplyNode.getYDateAttribute("ShipByDate");
		// A missing ShipByDate becomes the current database time. For time-sensitive items
		// sameSupply compares this date, so a defaulted date has to equal the stored one for the
		// two supplies to match.
		if (dDate == null) {
			dDate = YDate.newDate(oEnv.getDBDate().getTime());
		}
		oSupply.setShip_By_Date(dDate);
		// ETA is stored as given and may be null; sameSupply never compares it, while the stored
		// side only holds rows whose ETA is LOW_DATE.
		oSupply.setEta(supplyNode.getYDateAttribute("ETA"));
	}// populateSupplyDetails

	/**
	 * In processSupplies, o1 is the input supply and o2 the stored one; the item lookup and the
	 * S-flag tag check read o1 only. Six string keys must all be equal before the item-specific
	 * checks are reached.
	 */
	protected boolean sameSupply(YFSContext oEnv, YFS_Inventory_Supply_Mismatch o1,
			YFS_Inventory_Supply_Mismatch o2) {
		if (!YFCUtils.equals(o1
				.getInventory_Item_Key(), o2.getInventory_Item_Key())) {
			return false;
		}
		// checking for all the keys
		if (!(YFCUtils
				.equals(o1.getSegment_Type(), o2.getSegment_Type()))) {
			return false;
		}
		if (!(YFCUtils.equals(o1.getSegment(),
				o2.getSegment()))) {
			return false;
		}
		if (!(YFCUtils.equals(o1.getSupply_Type(),
				o2.getSupply_Type()))) {
			return false;
		}
		if (!(YFCUtils.equals(o1
				.getSupply_Reference_Type(), o2.getSupply_Reference_Type() ))) {
			return false;
		}
		if (!(YFCUtils.equals(o1
				.getSupply_Reference(), o2.getSupply_Reference()))) {
			return false;
		}
		//get the item details now
		YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, 
					  	o1.getInvItem().getOrganization_Code(),
					  	o1.getInvItem().getItem_Id(),
					  	o1.getInvItem().getProduct_Class(),
					  	o1.getInvItem().getUom()
					  );
		// When no item details are found, only the six keys decide: the ship-by date and the tag
		// key are skipped and the pair matches.
		if(oItem != null) {
			if (YFCUtils.equals(oItem.getTime_Sensitive(), "Y")) {
				// The dates are compared as strings formatted with APP_FORMAT, so two values that
				// format identically count as the same date.
				if (!YFCUtils.equals(YFCUtils
						.getFormattedTimeStamp(YFCUtils.APP_FORMAT,
								o1.getShip_By_Date()), YFCUtils
						.getFormattedTimeStamp(YFCUtils.APP_FORMAT,
								o2.getShip_By_Date()))) {
					return false;
				}
			}
			if (!YFCUtils.equals(o1.getInventory_Tag_Key(), o2.getInventory_Tag_Key())) {
				return false;
			}
			else
			{
				// with no tag keys, a tag criteria on an S controlled item
				// does not match
				if (YFCUtils.isVoid(o1.getInventory_Tag_Key()) && YFCUtils.isVoid(o2.getInventory_Tag_Key()) 
						 && (o1.oInv.oItem != null) 
						 && (o1.getTag() != null)
						 && !o1.getTag().areAllAttributesEmpty() && YFCCommon.equals(o1.oInv.oItem.getTag_Control_Flag(), "S"))
				{
					return false;
				}
				
			}
		}
		return true;
	}

	/**
	 * Posts one ADJUSTMENT for each supply in the merged list, but skips unmatched stored supplies
	 * when bCompareAllInventoryLots is false. Stored supplies take their oInv from getInvStruct;
	 * input supplies carry the one built from the XML.
	 */
	public void applyMismatch(YFSContext oEnv, List colSupply, String sShipNode,
			boolean bComplete , boolean bCompareAllInventoryLots) {
		for (int i = 0; i < colSupply.size(); i++) {
			YFS_INVENTORY_UPDATE_STRUCT stUpd = new YFS_INVENTORY_UPDATE_STRUCT();
			stUpd.sShipNode = sShipNode;
			YFS_Inventory_Supply_Mismatch oSupply = (YFS_Inventory_Supply_Mismatch) colSupply.get(i);
			// Matched stored rows and new input supplies are always adjusted; unmatched stored
			// rows are adjusted only when all lots are compared.
			if ((bCompareAllInventoryLots || oSupply.bProcessed)) {
					oSupply.oInv.bAlwaysLocks = true;
					cat.debug("oInv.bAlwaysLocks = true");
					stUpd.oInv = oSupply.oInv;
					stUpd.sAdjustmentType = "ADJUSTMENT";
					stUpd.dQuantity = oSupply.dDiffQty;
					if (YFCUtils.isVoid(oSupply.getSupply_Type())) {
						oSupply.setSupply_Type("ONHAND");
					}
					// In a complete snapshot, an unmatched stored row is adjusted by its negated
					// stored quantity, taking it to zero; for example, stored 5 gives -5.
					if ((oSupply.bProcessed == false) && bComplete) {
						stUpd.dQuantity = -1 * oSupply.getQuantity();
					}
					if (YFCCommon
							.equals(
									oSupply.getInventory_Supply_Key(),
									"SUPPLY_ADDNL_KEY")) {
						oSupply.setInventory_Supply_Key("");
					}
					stUpd.oPassedToSupply = oSupply;
					// The supply object also serves as the adjustment's supply, so its quantity is
					// swapped for the adjustment quantity during the call and restored afterwards.
					// createOutXML later reads that restored value as ActualQuantity.
					double tmpQty = oSupply.getQuantity();
					stUpd.oPassedToSupply.setQuantity(stUpd.dQuantity);
					stUpd.oPassedToTagInfo = oSupply.getTag();
					stUpd.sReasonCode = "Inventory_Mismatch";
					YFSInventoryUpdateImpl.getInstance().adjustInventory(oEnv, stUpd);
					oSupply.setQuantity(tmpQty);
					// Supplies with a tag key call reloadTag after the adjustment, before
					// createOutXML reads the tag.
					if(!YFCCommon.isVoid(oSupply.getInventory_Tag_Key()))
					{
						oSupply.reloadTag();
					}
				}
			
		}// end of list iteration
	}

	/**
	 * Writes one Item element per qualifying supply, not per item, so an item with several lots or
	 * supply types appears several times. When differences were applied, this runs afterwards, so
	 * any supply type defaulted to ONHAND there shows up here.
	 */
	public String createOutXML(YFSContext oEnv, List colSupply, String sShipNode,
			boolean bComplete, boolean bCompareAllInventoryLots) {
		YFCDocument doc = YFCDocument.createDocument();
		YFCElement root = doc.createElement("Items");
		doc.appendChild(root);
		YFCElement item = null;
		String sItemKey = null;
		// series of items and tags if any.
		for (int i = 0; i < colSupply.size(); i++) {
			YFS_Inventory_Supply_Mismatch oSupply = (YFS_Inventory_Supply_Mismatch) colSupply
					.get(i);
			// The condition reduces to processed or all-lots, with zero differences left out.
			// Example: stored 8 matched by input 8 is omitted, while stored 8 against input 6 is
			// reported with Quantity -2.
			if ((oSupply.bProcessed || (!oSupply.bProcessed && bCompareAllInventoryLots))
					&& (oSupply.dDiffQty != 0)) {
				item = doc.createElement("Item");
				root.appendChild(item);
				sItemKey = oSupply.getInventory_Item_Key();
				YFS_Item oItem = YCMFactory.getInstance().getItemFactory()
						.getItemDetails(oEnv,
								oSupply.getInvItem().getOrganization_Code(),
								oSupply.getInvItem().getItem_Id(),
								oSupply.getInvItem().getProduct_Class(),
								oSupply.getInvItem().getUom());
				oSupply.oItem = oItem;
				item
						.setAttribute("ShipNode", oSupply
								.getShipnode_Key());
				item
						.setAttribute("ItemID", oSupply
								.getInvItem().getItem_Id());
				item
						.setAttribute("ProductClass", oSupply
								.getInvItem().getProduct_Class());
				item
						.setAttribute("UnitOfMeasure", oSupply
								.getInvItem().getUom());
				item
						.setAttribute("InventoryOrganizationCode",
								oSupply.getInvItem()
										.getOrganization_Code());
				if(oItem != null)
				{
					item.setAttribute("UnitCost", oItem.getUnit_Cost());
				}
				item.setAttribute("SupplyType", oSupply.getSupply_Type());
				item.setAttribute("Quantity", oSupply.dDiffQty);
				// ExpectedQuantity is the snapshot quantity set during matching; unmatched stored
				// rows keep whatever dShipNodeQty they started with.
				item.setAttribute("ExpectedQuantity", oSupply.dShipNodeQty);
				// A new supply's own quantity is the snapshot quantity, not a stored one, so
				// ActualQuantity is written as 0.0 instead.
				if (oSupply.bNew) {
					item.setAttribute("ActualQuantity", "0.0");
				} else {
					item.setAttribute("ActualQuantity", oSupply.getQuantity());
				}
				item.setAttribute("ShipByDate",
						oSupply.getShip_By_Date());
				if (oSupply.getTag() != null) {
					if (!YFCUtils.isVoid(oSupply.getTag().getLot_Number())) {
						item.setAttribute("LotNumber",
								oSupply.getTag().getLot_Number());
					}
					if (!YFCUtils.isVoid(oSupply.getTag()
							.getLot_Attribute1())) {
						item.setAttribute("LotAttribute1", oSupply
								.getTag().getLot_Attribute1());
					}
					if (!YFCUtils.isVoid(oSupply.getTag()
							.getLot_Attribute2())) {
						item.setAttribute("LotAttribute2", oSupply
								.getTag().getLot_Attribute2());
					}
					if (!YFCUtils.isVoid(oSupply.getTag()
							.getLot_Attribute3())) {
						item.setAttribute("LotAttribute3", oSupply
								.getTag().getLot_Attribute3());
					}
					if (!YFCUtils.isVoid(oSupply.getTag()
							.getLot_Key_Reference())) {
						item.setAttribute("LotReference", oSupply
								.getTag().getLot_Key_Reference());
					}
					if (oSupply.getTag()
							.getLot_Manufacture_Date() != null) {
						item.setAttribute(
								"ManufacturingDate",
								oSupply.getTag()
										.getLot_Manufacture_Date()
										.getString(YFCUtils.XML_FORMAT));
					}
					// getXML builds the Tag element in the item's own document, so it can be
					// appended directly; the audit attributes are removed before it is attached.
					YFCDocument outTemplateDoc = YFCDocument.createDocument();
					YFCElement templateRoot = outTemplateDoc.createElement("Tag");
					outTemplateDoc.appendChild(templateRoot);
					YFCElement tagElm = oSupply.getTag().getXML(item.getOwnerDocument(), templateRoot, "Tag");
					removeHouseKeepingFieldsFromTagElem(tagElm);
					item.appendChild(tagElm);
				}
			}
		}
		// Any serialization failure comes back as a YFCException wrapping the cause.
		try {
			StringWriter write = new StringWriter();
			doc.serialize(write);
			return write.toString();
		} catch (Exception ex) {
			throw new YFCException(ex);
		}
	}
	/**
	 * Removes the creation and modification audit attributes and Lockid from a tag element, each
	 * only where present, so the report carries lot data and not record bookkeeping.
	 */
	private void removeHouseKeepingFieldsFromTagElem(YFCElement eTagElem){
		if (eTagElem.hasAttribute("Createprogid"))
			eTagElem.removeAttribute("Createprogid");
		if (eTagElem.hasAttribute("Modifyprogid"))
			eTagElem.removeAttribute("Modifyprogid");
		if (eTagElem.hasAttribute("Modifyts"))
			eTagElem.removeAttribute("Modifyts");
		if (eTagElem.hasAttribute("Createts"))
			eTagElem.removeAttribute("Createts");
		if (eTagElem.hasAttribute("Lockid"))
			eTagElem.removeAttribute("Lockid");
		if (eTagElem.hasAttribute("Createuserid"))
			eTagElem.removeAttribute("Createuserid");
		if (eTagElem.hasAttribute("Modifyuserid"))
			eTagElem.removeAttribute("Modifyuserid");
	}

}// end of class

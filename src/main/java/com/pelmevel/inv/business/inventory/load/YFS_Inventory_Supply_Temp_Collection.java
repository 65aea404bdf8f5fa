/*
 * Loads inventory supply records from an XML document with Item elements into the supply temp
 * table, in batches, and reports back the items whose supplies were processed. readXML walks the
 * Item elements from the last one backwards, up to the threshold per call, and turns each Supply
 * into a temp entity. Supplies without tag details go to one collection and supplies with tag
 * details go to another. performDBOperations bulk-inserts the plain supplies under a synthetic
 * "LOAD" inventory item key, inserts any missing inventory items with one SQL statement, rewrites
 * that key to the real keys and checks the row count. It then resolves and inserts the tagged
 * supplies one by one. getXML reads the same Item list and index fields for the current batch, and
 * clear() resets the per-batch collections before the next readXML while hasMore() is true.
 */
package com.pelmevel.inv.business.inventory.load;

import com.pelmevel.inv.business.inventory.INVInventoryConfigHolder;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_TempDBHome;
import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Temp;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycm.YCMTransactionCache;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.shared.ysc.util.YSCMultiSchemaHelper;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;

import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The index fields only start from -1 once, so an instance reads a single input document; once it
 * is used up, a later readXML call processes nothing.
 */
public class YFS_Inventory_Supply_Temp_Collection implements YFCEntityCollection<YFS_Inventory_Supply_Temp> {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFS_Inventory_Supply_Temp_Collection.class);

	/**
	 * Built once by the static initializer at the end of the class. In the code shown it is read
	 * only to fill in the error text of the row-count check in updateInventoryItemKey.
	 */
	private static String updateInvItemSql;

	/**
	 * Holds the duplicate-check keys of every supply queued for insert, for both plain and tagged
	 * supplies. clear() does not reset it, so a supply repeated in a later batch of the same
	 * document is skipped too.
	 */
	private Set<String> uniqueSupplyHashset = new HashSet();

	/**
	 * Holds the keys of supplies already written to the output XML. It is kept across batches in
	 * the same way, so a repeated supply is listed only once in all.
	 */
	private Set<String> uniqueSupplyHashsetOutput = new HashSet();

	/**
	 * Factory for a collection that works against one context. The constructor also gives the
	 * collection its load key.
	 */
	public static YFS_Inventory_Supply_Temp_Collection newInstance (
			YFSContext ctx) {
		return new YFS_Inventory_Supply_Temp_Collection (ctx);
	}

	private YFS_Inventory_Supply_Temp_Collection (YFSContext ctx) {
		this.ctx = ctx;
		// The load key is a fresh table key whose first four characters are replaced by "LOAD".
		// For example, a generated "ABCD1234" becomes "LOAD1234". A key shorter than four
		// characters is replaced whole, because StringBuilder.replace clamps the end index. Temp
		// rows carry this key until updateInventoryItemKey swaps it for the real inventory item
		// key, and the SQL in this class selects rows by it.
		YFS_Inventory_ItemDBHome invDBHome = YFS_Inventory_ItemDBHome
				.getInstance();
		String id = invDBHome.getKey (ctx, invDBHome.getTableName());
		StringBuilder keyBuilder = new StringBuilder (id);
		keyBuilder.replace (0, 4, "LOAD");
		this.inventory_Item_Key = keyBuilder.toString();
	}

	public YFSContext getContext() {
		return ctx;
	}

	/**
	 * @param inventory_Item_Key the inventory_Item_Key to set
	 */
	public YFS_Inventory_Supply_Temp_Collection setInventory_Item_Key(
			String inventory_Item_Key) {
		this.inventory_Item_Key = inventory_Item_Key;
		return this;
	}

	/**
	 * @return the inventory_Item_Key
	 */
	public String getInventory_Item_Key() {
		return inventory_Item_Key;
	}

	public YFS_Inventory_Supply_Temp_Collection setShipnode_Key(
			String shipnode_Key) {
		this.shipnode_Key = shipnode_Key;
		return this;
	}

	public String getShipnode_Key() {
		return shipnode_Key;
	}

	public YFS_Inventory_Supply_Temp_Collection setYantra_Message_Group_ID(
			String yantra_Message_Group_ID) {
		this.yantra_Message_Group_ID = yantra_Message_Group_ID;
		return this;
	}

	public String getYantra_Message_Group_ID() {
		return yantra_Message_Group_ID;
	}

	/**
	 * Reads the next batch of at most threshold Item elements, working from the end of the list
	 * towards the front. Example with 2500 items and threshold 1000: the first call reads indexes
	 * 2499 down to 1500 and leaves lastIndex at 1500 and startIndex at 1499. The second call reads
	 * 1499 to 500. The third reads 499 to 0, after which lastIndex is 0 and hasMore() is false.
	 */
	@Override
	public YFS_Inventory_Supply_Temp_Collection readXML (YFCElement element) {
		cat.beginTimer ("readXML");
		try {
			// The Template child is detached before Item elements are collected, so Item elements
			// inside it are not read as input.
			YFCElement template = element.getChildElement ("Template");
			if (template != null) {
				element.removeChild (template);
			}

			if (lastIndex == -1) {
				//This will be executed only once. This avoid re-fething
				//of details which has already been read.
				readCommonAttributes (element);
				// The list is taken once and kept. getXML and insertNewInventoryItems still read
				// from it after clear().
				nlItem = element.getElementsByTagName ("Item");
				int numItems = nlItem.getLength();
				lastIndex = numItems;
			}
			// currentStartIndex records where this batch begins. Together with startIndex, which
			// ends one below the last item read, it bounds the range that getXML writes out.
			startIndex = lastIndex - 1;
			currentStartIndex = startIndex;
			for (int i = 0; startIndex >= 0 && i < threshold; i++) {
				YFCElement eItemElem = (YFCElement) nlItem.item (startIndex);
				validateItemIsPassed (eItemElem);
				readInventorySupplies (eItemElem);
				startIndex--;
				lastIndex--;
			}

			// Validation runs only after the whole batch is read, so all catalog items can be
			// fetched in one query before supplies with no catalog item are dropped.
			if (bValidateItems) {
				readAndCacheItemsForValidate();
				removeSupplyForMissingItems();
			}


			if (cat.isDebugEnabled()) {
				cat.debug (getInventory_Item_Key() + ": Items Read = "
						+ startIndex);
			}
		} finally {
			cat.endTimer ("readXML");
		}
		return this;
	}

	/**
	 * Copies the header attributes used later for the output root and the temp rows. It fails fast
	 * on a void ShipNode, and on a ship node that getShipNode cannot find, before any item is
	 * read.
	 */
	private void readCommonAttributes (YFCElement element) {
		shipnode_Key = element.getAttribute ("ShipNode");
		yantra_Message_Group_ID = element
				.getAttribute ("YantraMessageGroupID");
		apply_differences = element.getAttribute ("ApplyDifferences");
		complete_inventory_flag = element.getAttribute ("CompleteInventoryFlag");
		reason_code = element.getAttribute ("ReasonCode");
		reason_text = element.getAttribute ("ReasonText");
		bValidateItems = element.getBooleanAttribute ("ValidateItems", false);

		oInvSnapshotTime = element.getYTimestampAttribute ("PublishedTime");

		// The void check comes before the lookup, so a missing attribute raises its own error
		// instead of a not-found error.
		if (YFCCommon.isVoid (shipnode_Key)) {
			YFCException yEx = new YFCException (
					"YFS10364");

			yEx.setAttribute ("ShipNode", shipnode_Key);

			throw yEx;
		}

		YFS_Ship_Node oShipNode = YCPFactory.getInstance().getShipNode (
				getContext(), shipnode_Key);
		if (oShipNode == null) {
			throw new YFCException ("YFS10048", shipnode_Key);
		}
	}

	/**
	 * Each Item must carry both ItemID and InventoryOrganizationCode. If either is void, the error
	 * carries both values so the caller can see which one was missing.
	 */
	private void validateItemIsPassed (YFCElement itemElement) {
		String sItemID = itemElement.getAttribute ("ItemID");
		String sInvOrgCode = itemElement
				.getAttribute ("InventoryOrganizationCode");

		if (!YFCCommon.isVoid (sItemID) && !YFCCommon.isVoid (sInvOrgCode)) {
			return;
		}

		YFCException oEx = new YFCException (
				"YFS10364");

		oEx.setAttribute ("ItemID", sItemID);
		oEx.setAttribute ("InventoryOrganizationCode", sInvOrgCode);

		throw oEx;
	}

	/**
	 * Builds one temp entity per Supply child of the item. It stamps each one with the header's
	 * message group, ship node and load key and with the item's identity, then files it both in a
	 * collection and in the per-item map used by getXML. An item without a Supplies element adds
	 * nothing.
	 */
	private void readInventorySupplies (YFCElement itemElement) {

		YFS_Inventory_Supply_Temp oSupplyTemp = null;
		String itemId = itemElement.getAttribute ("ItemID");
		String productClass = itemElement.getAttribute ("ProductClass");
		String uom = itemElement.getAttribute ("UnitOfMeasure");
		String invOrgCode = itemElement.getAttribute ("InventoryOrganizationCode");

		// The organization named on the item is resolved, and its inventory organization code is
		// the one stored on the supplies. So the temp rows can carry a different code from the one
		// in the input attribute.
		YFS_Organization oOrganization = INVInventoryConfigHolder.getInstance (
				getContext()).getOrganizationDefinition (getContext(),
						itemElement.getAttribute ("InventoryOrganizationCode"));

		invOrgCode = oOrganization.getInventory_Organization_Code();

		YFCElement eSuppliesElem = itemElement.getChildElement ("Supplies");
		if (eSuppliesElem != null) {
			YFCNodeList<YFCElement> nlSupply = eSuppliesElem
					.getElementsByTagName ("Supply");
			int iLength = nlSupply.getLength();
			for (int i = 0; i < iLength; i++) {
				YFCElement eSupplyElem = (YFCElement) nlSupply.item (i);
				oSupplyTemp = YFS_Inventory_Supply_Temp.newInstance (getContext());
				oSupplyTemp.readXML (eSupplyElem);
				oSupplyTemp.setYantra_Message_Group_ID (getYantra_Message_Group_ID());
				oSupplyTemp.setShipnode_Key (getShipnode_Key());
				oSupplyTemp.setInventory_Item_Key (getInventory_Item_Key());
				oSupplyTemp.setItem_Id (itemId);
				oSupplyTemp.setOrganization_Code (invOrgCode);
				oSupplyTemp.setUom (uom);
				oSupplyTemp.setProduct_Class (productClass);

				// A void ship-by date is stored as the high date and a void ETA as the low date,
				// so every row has concrete dates to join and compare on.
				if (YFCCommon.isVoid (oSupplyTemp.getShip_By_Date())) {
					oSupplyTemp.setShip_By_Date (YDate.getHighDate());
				}

				if (YFCCommon.isVoid (oSupplyTemp.getEta())) {
					oSupplyTemp.setEta (YDate.getLowDate());
				}

				//If there is no Availability Type, by default it will be TRACK.
				if (YFCCommon.isVoid (oSupplyTemp.getAvailability_Type())) {
					oSupplyTemp.setAvailability_Type ("TRACK");
				}

				// Supply type has no default. A supply without one stops the whole read, and the
				// error carries the supply's XML.
				if (YFCCommon.isVoid (oSupplyTemp.getSupply_Type())) {
					YFCException ex = new YFCException (
							"YFSI10006");
					ex.setAttribute ("ItemID", itemId);
					ex.setAttribute ("OrganizationCode", invOrgCode);
					ex.setAttribute ("UnitOfMeasure", uom);
					ex.setAttribute ("Supply", eSupplyElem.getString());
					throw ex;
				}

				//Supplies with tag details go to the tag collection, the rest to the plain one.
				if (!oSupplyTemp.isTagLoaded() || oSupplyTemp.getTag() == null
						|| oSupplyTemp.getTag().areAllAttributesEmpty()) {
					invSupplyTempCol.add (oSupplyTemp);
				} else {
					invTagSupplyTempCol.add (oSupplyTemp);
				}
				// Every supply is mapped, whichever collection it went to, so getXML can list
				// tagged supplies as well.
				addItemInventorySupplyTempMap (oSupplyTemp);
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.pelmevel.yfc.dblayer.YFCEntityCollection#getXML(com.pelmevel.yfc.dom.YFCDocument)
	 */
	@Override
	public YFCDocument getXML (YFCDocument doc) {
		if (templateHandler == null) {
			templateHandler = new INVLoadInventoryMismatchTemplate (getContext(), doc);
		}

		// With no document passed, a new Items root is built from the header attributes. Otherwise
		// the items are added under the given document's root.
		if (doc == null) {
			doc = getOutputRootElement (templateHandler);
		}

		YFCElement rootElem = doc.getDocumentElement();

		for (int i = currentStartIndex; i >= startIndex + 1; i--) {
			YFCElement eItemElem = (YFCElement) nlItem.item (i);
			YFCElement eOutItemElem = getOutputItemElem (eItemElem,
					templateHandler, rootElem);
			//does not add the item to the output if there is no supply, no tags exists for the item.
			//it will be assumed that only items with input supply are Unprocessed.
			if (!getOutputSupplyElem (eOutItemElem, templateHandler)) {
				rootElem.removeChild (eOutItemElem);
			}
		}

		return doc;
	}


	/* (non-Javadoc)
	 * @see com.pelmevel.yfc.dblayer.YFCEntityCollection#performDBOperations()
	 */
	@Override
	public void performDBOperations() {
		this.insert();
		this.update();
	}

	/**
	 * Queues each plain supply for a batch insert unless a supply with the same concatenated field
	 * key was already queued, then sends the batch once. A skipped duplicate's key is recorded in
	 * invSupplyTempColUpdated so that the count check in updateInventoryItemKey still balances.
	 * The debug count is the in-memory size, duplicates included.
	 */
	private void insert() {
		cat.beginTimer ("insert");

		try {
			YFS_Inventory_Supply_TempDBHome dbHome = YFS_Inventory_Supply_TempDBHome
					.getInstance();

			/*
			 * A unique set is used to skip duplicate records from the supply input.
			 */

			for (YFS_Inventory_Supply_Temp yfs_Inventory_Supply_Temp : invSupplyTempCol) {

				String keySupply = yfs_Inventory_Supply_Temp.getOrganization_Code()
						+ yfs_Inventory_Supply_Temp.getItem_Id()
						+ yfs_Inventory_Supply_Temp.getProduct_Class()
						+ yfs_Inventory_Supply_Temp.getUom()
						+ yfs_Inventory_Supply_Temp.getInventory_Tag_Key()
						+ yfs_Inventory_Supply_Temp.getTag_Number()
						+ yfs_Inventory_Supply_Temp.getSupply_Type()
						+ yfs_Inventory_Supply_Temp.getSegment()
						+ yfs_Inventory_Supply_Temp.getSegment_Type()
						+ yfs_Inventory_Supply_Temp.getEta()
						+ yfs_Inventory_Supply_Temp.getShip_By_Date()
						+ yfs_Inventory_Supply_Temp.getSupply_Reference_Type()
						+ yfs_Inventory_Supply_Temp.getSupply_Reference()
						+ yfs_Inventory_Supply_Temp.getSupply_Line_Reference()
						+ yfs_Inventory_Supply_Temp.getAvailability_Type();

				if (!uniqueSupplyHashset.contains(keySupply)){
					dbHome.addToBatchForInsert (ctx, yfs_Inventory_Supply_Temp);
					uniqueSupplyHashset.add(keySupply);
				}
				else
				{
					invSupplyTempColUpdated.add(keySupply);	

				}

			}
			// A fresh empty entity is passed along with the context when the batch is executed.
			dbHome.executeBatch (getContext(), YFS_Inventory_Supply_Temp
					.newInstance (getContext()));

			if (cat.isDebugEnabled()) {
				cat.debug (getInventory_Item_Key()
						+ ": InventorySupplyTempRecordsInserted = "
						+ invSupplyTempCol.size());
			}
		} finally {
			cat.endTimer ("insert");
		}
	}

	@Override
	public boolean hasMore() {
		// False before the first readXML, since nlItem is still null. Afterwards it is true while
		// unread items remain below lastIndex.
		return nlItem != null ? lastIndex > 0 : false;
	}

	/**
	 * Missing inventory items are inserted first, so that the key update's subquery finds an item
	 * for every temp row. Tagged supplies are inserted only after the count check. Their rows
	 * already carry real item keys, so they neither match the load key nor affect that count.
	 */
	private void update() {
		cat.beginTimer ("update");
		try {
			insertNewInventoryItemKey();
			updateInventoryItemKey();
			if (invTagSupplyTempCol.size() > 0) {
				handleInventorySupplyTag();
			}
		} finally {
			cat.endTimer ("update");
		}
	}

	/**
	 * A threshold of zero or less is ignored and the previous value is kept, which starts at 1000.
	 * The context batch size comes from the property "yfs.<temp table name>.batchsize", which
	 * defaults to the threshold in force.
	 */
	@Override
	public void setThreshold(int threshold) {
		if (threshold > 0) {
			this.threshold = threshold;
		}
		getContext()
		.setBatchSize (YFCConfigurator.getInstance().getIntProperty (
				"yfs."
						+ YFS_Inventory_Supply_TempDBHome.getInstance()
						.getTableName() + ".batchsize", this.threshold));
	}

	@Override
	public void clear() {
		invSupplyTempCol.clear();
		invSupplyTempColUpdated.clear();
		invTagSupplyTempCol.clear();
		invRemovedSupplyTempCol.clear();
		mapItemSupplyTemp.clear();
		if (ycmTransactionCache != null) {
			ycmTransactionCache.clear();
		}
		//nlItem is kept, getXML still reads it.
	}

	/**
	 * Runs a single UPDATE that swaps the load key for the real inventory item key on this
	 * collection's temp rows. It then requires the rows updated plus the duplicates skipped at
	 * insert to equal the number of plain supplies. Example: 10 supplies, 2 of them duplicates, 8
	 * rows inserted and 8 updated, and 8 + 2 = 10 passes. Any exception, including this count
	 * error, is rethrown wrapped in a YFCException.
	 */
	private void updateInventoryItemKey() {
		cat.beginTimer ("updateInventoryItemKey");
		Statement pstmt = null;
		try
		{
			String query = getUpdateInventoryItemKeyInSupplyTempSql();
			printNumberOfRecordsToBeUpdated();
			if (cat.isSqldebugEnabled()) {
				cat.sqldebug("updateInventoryItemKey SQL: " + query);
			}

			pstmt = YSCExecuteSqlUtil.getConnectionForEntity (
					getContext(), YFS_Inventory_Supply_TempDBHome
					.getInstance()).createStatement();
			int result = pstmt.executeUpdate(query);

			if (cat.isDebugEnabled()) {
				cat.debug (getInventory_Item_Key()
						+ ": InventorySupplyTempRecordsUpdated = " + result);
			}

			if (result+invSupplyTempColUpdated.size() != invSupplyTempCol.size()) {
				YFCException yex = new YFCException ("YFC0009");
				yex
				.setAttribute (
						"ErrorRelatedMoreInfo",
						"The Statement that was being executed is ["
								+ updateInvItemSql + "]");
				throw yex;
			}
		}
		catch(Exception ex)
		{
			throw new YFCException(ex);
		}
		finally
		{
			// The statement is closed even on failure, and a failure to close is also rethrown as
			// a YFCException.
			try {
				YFSDBHome.closeStatement(pstmt);
			} catch (Exception e) {
				throw new YFCException(e);
			}
			cat.endTimer ("updateInventoryItemKey");
		}
	}

	/**
	 * Debug-only diagnostic. It counts the temp rows still holding the load key and logs that
	 * number next to the in-memory supply count, the two numbers the later check compares.
	 */
	private void printNumberOfRecordsToBeUpdated() {

		if (cat.isDebugEnabled()) {
			String whereClause = " WHERE INVENTORY_ITEM_KEY ='"
					+ getInventory_Item_Key() + "'";
			int count = YFS_Inventory_Supply_TempDBHome.getInstance()
					.countWithWhereRS (getContext(), whereClause);

			cat.debug (getInventory_Item_Key()
					+ ": DB.InventorySupplyTempRecordsToUpdate = " + count);
			cat.debug (getInventory_Item_Key()
					+ ": MEM.InventorySupplyTempRecordsToUpdate = "
					+ invSupplyTempCol.size());
		}

	}


	/**
	 * Drops plain supplies for which the catalog organization has no item with the same ID,
	 * product class and unit. They are moved to the removed collection and map so that getXML can
	 * still report them as unprocessed.
	 */
	private void removeSupplyForMissingItems() {
		for (YFS_Inventory_Supply_Temp supplyTemp : invSupplyTempCol) {
			YFS_Organization org = INVInventoryConfigHolder.getInstance (ctx)
					.getOrganizationDefinition (ctx,
							supplyTemp.getOrganization_Code());
			YFS_Item catalogItem = YCMFactory
					.getInstance ()
					.getItemFactory ()
					.getItemDetails (ctx, org.getCatalog_Organization_Code (),
							supplyTemp.getItem_Id (),
							supplyTemp.getProduct_Class (),
							supplyTemp.getUom ());
			if (catalogItem == null) {
				invRemovedSupplyTempCol.add (supplyTemp);
				addItemRemovedInventorySupplyTempMap (supplyTemp);
			}
		}
		if (invRemovedSupplyTempCol.size() > 0) {
			// The removal happens after the loop because removing from the set while iterating
			// over it with for-each would throw ConcurrentModificationException.
			invSupplyTempCol.removeAll (invRemovedSupplyTempCol);
		}
	}

	/**
	 * Handles each tagged supply one at a time. It skips supplies with no catalog item when
	 * validation is on, finds or inserts the inventory item, resolves the tag through the
	 * inventory update API when the item needs tag capture, and queues the row for insert. The
	 * catalog and inventory items are prefetched first.
	 */
	private void handleInventorySupplyTag() {
		cat.beginTimer ("handleInventorySupplyTag");
		try {

			readAndCacheItems();

			YFS_Inventory_Supply_TempDBHome dbHome = YFS_Inventory_Supply_TempDBHome
					.getInstance();

			for (YFS_Inventory_Supply_Temp supplyTemp : invTagSupplyTempCol) {

				YFS_Organization org = INVInventoryConfigHolder.getInstance (ctx)
						.getOrganizationDefinition (ctx,
								supplyTemp.getOrganization_Code());
				YFS_Item catalogItem = YCMFactory
						.getInstance ()
						.getItemFactory ()
						.getItemDetails (ctx,
								org.getCatalog_Organization_Code (),
								supplyTemp.getItem_Id (),
								supplyTemp.getProduct_Class (),
								supplyTemp.getUom ());

				// With validation off, a supply with no catalog item is still inserted, but tag
				// capture counts as not required for it.
				if (catalogItem == null && bValidateItems) {
					continue;
				}

				YFS_Inventory_Item inventoryItem = INVFactory
						.getCache (ctx)
						.getInventoryItem (
								ctx,
								supplyTemp.getItem_Id (),
								supplyTemp.getUom (),
								supplyTemp.getProduct_Class (),
								org.getInventory_Organization_Code ());

				if (inventoryItem == null) {
					inventoryItem = INVFactory
							.getInstance ()
							.getInventoryUpdate (ctx,
									org.getOrganization_Code ())
									.insertInventoryItem (
											ctx,
											org.getInventory_Organization_Code (),
											supplyTemp.getItem_Id (),
											supplyTemp.getUom (),
											supplyTemp.getProduct_Class ());
				}

				// The real item key replaces the load key here, so these rows never match the key
				// update or its count check.
				supplyTemp.setInventory_Item_Key (inventoryItem
						.getInventory_Item_Key ());

				boolean bTagCaptureReq = false;
				if (catalogItem != null) {
					bTagCaptureReq = catalogItem.isTagCaptureRequired (
							7,
							this.getShipnode_Key (), "");
				}

				if (bTagCaptureReq && !supplyTemp.getTag().areAllAttributesEmpty()) {
					supplyTemp.getTag().setInventory_Item_Key (
							supplyTemp.getInventory_Item_Key());
					YFS_Inventory_Tag oDBInvTag = INVFactory.getInstance()
							.getInventoryUpdate (ctx,
									org.getOrganization_Code())
									.getAndUpdateTagDetails (ctx,
											supplyTemp.getTag(), catalogItem,
											true);

					if (oDBInvTag != null) {
						supplyTemp.setTag (oDBInvTag);
						supplyTemp.setInventory_Tag_Key (oDBInvTag
								.getInventory_Tag_Key());
						supplyTemp.setTag_Number (oDBInvTag.getTag_Number());
					}
				} else if (bTagCaptureReq
						&& supplyTemp.getTag().areAllAttributesEmpty()
						&& YFCCommon.equals (catalogItem.getTag_Control_Flag(),
								"Y")) {
					YFCException ex = new YFCException (
							"YFSI10004");
					ex.setAttribute ("ItemID", catalogItem.getItem_Id());
					ex.setAttribute ("OrganizationCode",
							catalogItem.getOrganization_Code ());
					ex.setAttribute ("UnitOfMeasure", catalogItem.getUom());
					throw ex;
				}

				/*
				 * A unique set is used to skip duplicate records from the supply input.
				 */

				String keySupply = supplyTemp.getOrganization_Code()
						+ supplyTemp.getItem_Id()
						+ supplyTemp.getProduct_Class()
						+ supplyTemp.getUom()
						+ supplyTemp.getInventory_Tag_Key()
						+ supplyTemp.getTag_Number()
						+ supplyTemp.getSupply_Type()
						+ supplyTemp.getSegment()
						+ supplyTemp.getSegment_Type()
						+ supplyTemp.getEta()
						+ supplyTemp.getShip_By_Date()
						+ supplyTemp.getSupply_Reference_Type()
						+ supplyTemp.getSupply_Reference()
						+ supplyTemp.getSupply_Line_Reference()
						+ supplyTemp.getAvailability_Type();

				// The set is shared with insert(), so a tagged supply whose key matches an already
				// queued plain or tagged supply is skipped. It is not counted in
				// invSupplyTempColUpdated because tagged rows are outside the count check.
				if (!uniqueSupplyHashset.contains(keySupply)){
					dbHome.addToBatchForInsert (ctx, supplyTemp);
					uniqueSupplyHashset.add(keySupply);
				}
			}
			dbHome.executeBatch (getContext(), YFS_Inventory_Supply_Temp
					.newInstance (getContext()));
		} finally {
			cat.endTimer ("handleInventorySupplyTag");
		}
	}

	/**
	 * Appends one "(ITEM_ID = id AND ORGANIZATION_CODE = org)" clause. Callers join these clauses
	 * with OR.
	 */
	private void appendInventoryItemQuery(
			PLTQueryBuilder inventoryItemQuery,
			YFS_Inventory_Supply_Temp supplyTemp, String inventoryOrg) {
		inventoryItemQuery.appendOpenParenthesis();
		inventoryItemQuery.appendString ("ITEM_ID", "=",
				supplyTemp.getItem_Id());
		inventoryItemQuery.appendAND();
		inventoryItemQuery.appendString ("ORGANIZATION_CODE", "=",
				inventoryOrg);
		inventoryItemQuery.appendCloseParenthesis();
	}

	/**
	 * Same clause shape as the inventory item query, but built with the catalog organization code.
	 */
	private void appendCatalogItemQuery(PLTQueryBuilder catalogItemQuery,
			YFS_Inventory_Supply_Temp supplyTemp, String catalogOrg) {
		catalogItemQuery.appendOpenParenthesis();
		catalogItemQuery.appendString ("ITEM_ID", "=",
				supplyTemp.getItem_Id());
		catalogItemQuery.appendAND();
		catalogItemQuery.appendString ("ORGANIZATION_CODE", "=",
				catalogOrg);
		catalogItemQuery.appendCloseParenthesis();
	}

	/**
	 * Builds one OR-joined query over all plain supplies and loads the matching catalog items in
	 * one round trip. An OR is appended only when another supply follows, so two supplies A and B
	 * give "(A) OR (B)" with no trailing OR. With no supplies nothing is queried.
	 */
	private void readAndCacheItemsForValidate() {


		PLTQueryBuilder catalogItemQuery = new PLTQueryBuilder (
				(YFCEntityDBHome) YFS_Inventory_ItemDBHome.getInstance());

		Iterator iterator = invSupplyTempCol.iterator();
		while (iterator.hasNext()) {
			YFS_Inventory_Supply_Temp supplyTemp = (YFS_Inventory_Supply_Temp) iterator
					.next();
			YFS_Organization org = INVInventoryConfigHolder.getInstance (ctx)
					.getOrganizationDefinition (ctx,
							supplyTemp.getOrganization_Code());

			appendCatalogItemQuery (catalogItemQuery, supplyTemp,
					org.getCatalog_Organization_Code());

			if (iterator.hasNext()) {
				catalogItemQuery.appendOR();
			}
		}

		if (catalogItemQuery.hasQueryAdded()) {
			readAndCacheCatalogItems (ctx, catalogItemQuery);
		}

	}


	/**
	 * Builds two OR-joined queries in step over the tagged supplies, one for catalog items and one
	 * for inventory items, and runs each only if it has at least one clause.
	 */
	private void readAndCacheItems() {

		PLTQueryBuilder inventoryItemQuery = new PLTQueryBuilder (
				(YFCEntityDBHome) YFS_Inventory_ItemDBHome.getInstance());
		PLTQueryBuilder catalogItemQuery = new PLTQueryBuilder (
				(YFCEntityDBHome) YFS_Inventory_ItemDBHome.getInstance());

		Iterator iterator = invTagSupplyTempCol.iterator();
		while (iterator.hasNext()) {
			YFS_Inventory_Supply_Temp supplyTemp = (YFS_Inventory_Supply_Temp) iterator
					.next();
			YFS_Organization org = INVInventoryConfigHolder.getInstance (ctx)
					.getOrganizationDefinition (ctx,
							supplyTemp.getOrganization_Code());

			appendInventoryItemQuery (inventoryItemQuery, supplyTemp,
					org.getInventory_Organization_Code());

			appendCatalogItemQuery (catalogItemQuery, supplyTemp,
					org.getCatalog_Organization_Code());

			if (iterator.hasNext()) {
				inventoryItemQuery.appendOR();
				catalogItemQuery.appendOR();
			}
		}

		if (catalogItemQuery.hasQueryAdded()) {
			readAndCacheCatalogItems (ctx, catalogItemQuery);
		}

		if (inventoryItemQuery.hasQueryAdded()) {
			readAndCacheInventoryItems (ctx, inventoryItemQuery);
		}
	}


	/**
	 * Integer.MAX_VALUE means no row limit. A void inherit-attributes flag is set to "Y" before an
	 * item is cached, and the cache is kept in a field so that clear() can empty it.
	 */
	private void readAndCacheCatalogItems(YFSContext ctx,
			PLTQueryBuilder catalogItemQuery) {
		cat.beginTimer ("readAndCacheCatalogItems");
		try {
			List<YFS_Item> catalogItems = YFS_ItemDBHome.getInstance()
					.listWithWhere (ctx, catalogItemQuery, Integer.MAX_VALUE);
			this.ycmTransactionCache = YCMFactory.getInstance().getCache (ctx);
			for (YFS_Item catalogItem : catalogItems) {
				if (YFCObject.isVoid (catalogItem
						.getInherit_Attrs_From_Classification())) {
					catalogItem.setInherit_Attrs_From_Classification ("Y");
				}
				this.ycmTransactionCache.addItemToMaps (catalogItem);
			}
		} finally {
			cat.endTimer ("readAndCacheCatalogItems");
		}
	}

	/**
	 * Each inventory item read is added to the inventory transaction cache, which
	 * handleInventorySupplyTag then queries through getInventoryItem.
	 */
	private void readAndCacheInventoryItems(YFSContext ctx,
			PLTQueryBuilder inventoryItemQuery) {
		cat.beginTimer ("readAndCacheInventoryItems");
		try {
			List<YFS_Inventory_Item> unlockedInventoryItems = YFS_Inventory_ItemDBHome
					.getInstance().listWithWhere (ctx, inventoryItemQuery,
							Integer.MAX_VALUE);
			INVTransactionCache cache = INVFactory.getCache (ctx);
			for (YFS_Inventory_Item inventoryItem : unlockedInventoryItems) {
				cache.addInventoryItem (ctx, inventoryItem, false);
			}
		} finally {
			cat.endTimer ("readAndCacheInventoryItems");
		}
	}

	/**
	 * Inserts all missing inventory items with a single INSERT ... SELECT. If it hits an integrity
	 * constraint violation, it falls back to adding the items of the whole input list one by one.
	 * Any other failure is rethrown wrapped in a YFCException.
	 */
	private void insertNewInventoryItemKey() {
		cat.beginTimer ("insertNewInventoryItemKey");
		Statement stmt = null;
		try {
			String insertQuery = prepareNewInventoryItemKeySql();

			if (cat.isSqldebugEnabled()) {
				cat.sqldebug("insertNewInventoryItemKey SQL: " + insertQuery);
			}

			stmt = YSCExecuteSqlUtil.getConnectionForEntity (ctx,
					YFS_Inventory_ItemDBHome.getInstance()).createStatement();
			stmt.executeUpdate(insertQuery);
		}
		catch (SQLIntegrityConstraintViolationException ex) {
			insertNewInventoryItems (ctx, nlItem);
		}
		catch(Exception ex)
		{
			throw new YFCException(ex);
		}
		finally
		{
			try {
				YFSDBHome.closeStatement(stmt);
			} catch (Exception e) {
				throw new YFCException(e);
			}
			cat.endTimer ("insertNewInventoryItemKey");
		}
	}

	/**
	 * Fallback path. For every Item element in the input list, it checks the cache using the
	 * input's InventoryOrganizationCode attribute as given, and inserts the item when the cache
	 * has none.
	 */
	private void insertNewInventoryItems(YFSContext oEnv,
			YFCNodeList<YFCElement> listItemNode) {
		cat.beginTimer ("insertNewInventoryItems");
		try {
			for (Iterator oIter = listItemNode.iterator(); oIter.hasNext();) {
				YFCElement oItem = (YFCElement) oIter.next();

				String itemId = oItem.getAttribute ("ItemID");
				String productClass = oItem.getAttribute ("ProductClass");
				String uom = oItem.getAttribute ("UnitOfMeasure");
				String invOrgCode = oItem.getAttribute ("InventoryOrganizationCode");

				YFS_Inventory_Item inventoryItem = INVFactory.getCache (ctx)
						.getInventoryItem (ctx, itemId, uom, productClass,
								invOrgCode);
				if (inventoryItem == null) {
					inventoryItem = insertInventoryItemWithoutLocking (oEnv,
							invOrgCode, itemId, uom, productClass);
				}
			}
			cat.endTimer ("insertNewInventoryItems");
		} catch (Exception ex) {
			throw new YFCException (ex);
		}
	}

	/**
	 * Tries a plain insert. On a database error it reads the item back through the availability
	 * manager and then again by primary key, and rethrows the original error only if no item is
	 * found.
	 */
	private YFS_Inventory_Item insertInventoryItemWithoutLocking (
			YFSContext newCtx, String sOrganizationCode, String sItemId,
			String sUOM, String sProductClass) {
		YFS_Inventory_Item oInventoryItem = YFS_Inventory_Item
				.newInstance (newCtx);
		oInventoryItem.setOrganization_Code (sOrganizationCode);
		oInventoryItem.setItem_Id (sItemId);
		oInventoryItem.setProduct_Class (sProductClass);
		oInventoryItem.setUom (sUOM);
		try {
			oInventoryItem.insert();
		} catch (YFCDBException e) {
			oInventoryItem = INVFactory.getInstance()
					.getAvailabilityManager (newCtx, sOrganizationCode)
					.readInventoryItem (newCtx, sOrganizationCode, sItemId,
							sUOM, sProductClass);
			if (oInventoryItem != null) {
				oInventoryItem = YFS_Inventory_ItemDBHome.getInstance()
						.selectWithPK (newCtx,
								oInventoryItem.getInventory_Item_Key());
			}

			if (oInventoryItem == null) {
				throw e;
			}
		}
		return oInventoryItem;
	}

	/**
	 * Builds the INSERT ... SELECT that creates one inventory item for each distinct organization,
	 * item, unit and product class among this load's temp rows that has no item yet. The left join
	 * with IS NULL tests keeps only temp rows without a matching item, and the GROUP BY collapses
	 * several supplies of one item into a single new row. Each database type code builds the new
	 * key expression its own way, starting with the prefix.
	 */
	private String prepareNewInventoryItemKeySql() {
		YFS_Inventory_Supply_TempDBHome oISTDBhome = YFS_Inventory_Supply_TempDBHome
				.getInstance();
		int dbType = getContext().getDBType ((YFCEntityDBHome) oISTDBhome);
		StringBuilder sSQL = new StringBuilder();

		String sPKPrefix = null;
		// The key prefix is the multi-schema primary key prefix when that is enabled, and a fixed
		// literal otherwise, quoted in both cases for use inside the SQL.
		if (YSCMultiSchemaHelper.isMultiSchemaEnabled (getContext())) {
			cat.debug (" Using Multischema for pre-fix ");
			sPKPrefix = "'"
					+ YSCMultiSchemaHelper.getPrimaryKeyPrefix (getContext())
					+ "'";
		} else {
			cat.debug (" Not Using Multischema for pre-fix ");
			sPKPrefix = "'20'";
		}

		sSQL.append ("insert into yfs_inventory_item (inventory_item_key, organization_code, item_id, uom, product_class) ");

		if (dbType == 2) {
			sSQL
			.append ("select ("
					+ sPKPrefix
					+ " + replace(replace(replace(CONVERT(varchar, getdate(), 120 ),'-',''),' ',''),':','') + substring(Itm.item_id, 3, 10)), organization_code, item_id, uom, product_class  from    (  select st.organization_code, st.item_id, st.uom, st.product_class ");
		} else if (dbType == 3) {
			sSQL
			.append ("select concat("
					+ sPKPrefix
					+ ",concat(replace(replace(substr(char(CURRENT TIMESTAMP),3,18),'-',''),'.',''),char(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), organization_code, item_id, uom, product_class  from    (  select  st.organization_code, st.item_id, st.uom, st.product_class ");
		} else if (dbType == 1) {
			sSQL
			.append ("select "
					+ sPKPrefix
					+ "||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL), organization_code, item_id, uom, product_class  from    (  select st.organization_code, st.item_id, st.uom, st.product_class ");
		} else if (dbType == 8) {
			sSQL
			.append ("select "
					+ YSCExecuteSqlUtil.getUniqueKeyFunctionsForSQL (
							getContext(),
							(YFCEntityDBHome) YFS_Inventory_Supply_TempDBHome
							.getInstance())
							+ ", Itm.organization_code, Itm.item_id, Itm.uom, Itm.product_class  from    (  select st.organization_code, st.item_id, st.uom, st.product_class ");
		}

		sSQL.append (" FROM YFS_INVENTORY_SUPPLY_TEMP ST");
		sSQL.append (" LEFT JOIN YFS_INVENTORY_ITEM I ");
		sSQL.append (" ON ST.ITEM_ID = I.ITEM_ID");
		sSQL.append (" AND ST.ORGANIZATION_CODE = I.ORGANIZATION_CODE ");
		sSQL.append (" AND ST.UOM = I.UOM ");
		sSQL.append (" AND ST.PRODUCT_CLASS = I.PRODUCT_CLASS");

		sSQL.append (" WHERE I.ITEM_ID IS NULL");
		sSQL.append (" AND I.ORGANIZATION_CODE IS NULL");
		sSQL.append (" AND I.UOM IS NULL");
		sSQL.append (" AND I.PRODUCT_CLASS IS NULL");

		// The load key is inlined as a literal, for example ST.INVENTORY_ITEM_KEY= 'LOAD1234', so
		// only this collection's unresolved rows are read.
		sSQL.append (" AND ").append ("ST.").append ("INVENTORY_ITEM_KEY= '")
		.append (getInventory_Item_Key()).append ("'");


		sSQL
		.append (" group by st.organization_code, st.item_id, st.uom, st.product_class )");

		// Only these branches' select lists refer to the derived table by name, so only these
		// branches give it an alias.
		if (dbType == 8 || dbType == 2) {
			sSQL.append (" Itm");
		}

		return sSQL.toString();
	}

	/**
	 * Builds the same correlated update as getUpdateInventoryItemKeyInSupplyTempSql, but with a ?
	 * placeholder for the key, and stores it in updateInvItemSql.
	 */
	private static void prepareUpdateInventoryItemKeyInSupplyTempSql() {
		StringBuilder sSQL = new StringBuilder();
		sSQL
		.append ("update yfs_inventory_supply_temp s set s.inventory_item_key =");
		sSQL
		.append (" (select i.inventory_item_key from yfs_inventory_item i");
		sSQL.append (" where s.item_id = i.item_id");
		sSQL.append (" and s.organization_code = i.organization_code");
		sSQL.append (" and s.uom = i.uom ");
		sSQL.append (" and s.product_class = i.product_class)");
		sSQL.append (" where s.inventory_item_key = ?");
		updateInvItemSql = sSQL.toString();
	}

	/**
	 * Each temp row that still carries this collection's load key gets the key of the inventory
	 * item with the same item, organization, unit and product class. The load key is inlined as a
	 * literal.
	 */
	private String getUpdateInventoryItemKeyInSupplyTempSql() {
		StringBuilder sSQL = new StringBuilder();
		sSQL
		.append ("update yfs_inventory_supply_temp s set s.inventory_item_key =");
		sSQL
		.append (" (select i.inventory_item_key from yfs_inventory_item i");
		sSQL.append (" where s.item_id = i.item_id");
		sSQL.append (" and s.organization_code = i.organization_code");
		sSQL.append (" and s.uom = i.uom ");
		sSQL.append (" and s.product_class = i.product_class)");

		sSQL.append (" where s.inventory_item_key = '").append(getInventory_Item_Key()).append("'");

		return sSQL.toString();

	}

	/**
	 * Creates the Items root and copies each header attribute read by readCommonAttributes only
	 * when the template asks for it.
	 */
	private YFCDocument getOutputRootElement(
			INVLoadInventoryMismatchTemplate template) {
		YFCDocument oPublishDoc = YFCDocument.createDocument ("Items");
		YFCElement eOutRootElem = oPublishDoc.getDocumentElement();

		if (template.includeYantraMessageGroupId()) {
			eOutRootElem.setAttribute ("YantraMessageGroupID",
					yantra_Message_Group_ID);
		}
		if (template.includeShipnode()) {
			eOutRootElem.setAttribute ("ShipNode", shipnode_Key);
		}

		if (template.includeApplyDifferences()) {
			eOutRootElem.setAttribute ("ApplyDifferences", apply_differences);
		}
		if (template.includeCompleteInventoryFlag()) {
			eOutRootElem.setAttribute ("CompleteInventoryFlag",
					complete_inventory_flag);
		}
		if (template.includeReasonCode()) {
			eOutRootElem.setAttribute ("ReasonCode", reason_code);
		}
		if (template.includeReasonText()) {
			eOutRootElem.setAttribute ("ReasonText", reason_text);
		}
		if (template.includeReasonText()) {
			eOutRootElem.setAttribute ("ReasonText", reason_text);
		}
		if (template.includePublishedTime()) {
			eOutRootElem.setAttribute ("PublishedTime", oInvSnapshotTime);
		}

		return oPublishDoc;
	}

	/**
	 * Adds an Item child to the output root, copying the identity attributes the template asks
	 * for. Unprocessed starts as "N", and getOutputSupplyElem may change it.
	 */
	private YFCElement getOutputItemElem(YFCElement eItemElem,
			INVLoadInventoryMismatchTemplate template, YFCElement eOutRootElem) {
		YFCElement eOutItemElem = eOutRootElem.createChild ("Item");

		if (template.includeInventoryOrgCode()) {
			eOutItemElem.setAttribute ("InventoryOrganizationCode", eItemElem
					.getAttribute ("InventoryOrganizationCode"));
		}
		if (template.includeItemId()) {
			eOutItemElem.setAttribute ("ItemID", eItemElem
					.getAttribute ("ItemID"));
		}
		if (template.includeUOM()) {
			eOutItemElem.setAttribute ("UnitOfMeasure", eItemElem
					.getAttribute ("UnitOfMeasure"));
		}
		if (template.includeProductClass()) {
			eOutItemElem.setAttribute ("ProductClass", eItemElem
					.getAttribute ("ProductClass"));
		}
		if (template.includeUnprocessed()) {
			eOutItemElem.setAttribute ("Unprocessed", "N");
		}
		return eOutItemElem;
	}

	/**
	 * Looks up the item's supplies by organization, item, unit and product class. If none are
	 * left, it marks the item Unprocessed="Y" and lists its removed supplies instead. It returns
	 * true only if at least one supply element was written, and getXML drops the item otherwise.
	 */
	private boolean getOutputSupplyElem(YFCElement eItemElem,
			INVLoadInventoryMismatchTemplate templateHandler) {
		String key = getMapKeyFromItem (eItemElem);

		ArrayList<YFS_Inventory_Supply_Temp> list = getItemInventorySupplyTempMap (key);
		if (list == null || list.size() < 1) {
			eItemElem.setAttribute ("Unprocessed", "Y");
			list = getItemRemovedInventorySupplyTempMap (key);
		}
		boolean added = false;
		if (list != null && list.size() > 0) {
			YFCElement eOutSuppliesElem = eItemElem.getChildElement (
					"Supplies", true);
			for (YFS_Inventory_Supply_Temp oSupplyTemp : list) {
				if(!skipDuplicateInput(oSupplyTemp))
				{
					YFCElement eOutSupplyElem = oSupplyTemp.getXML (
							eItemElem.getOwnerDocument(),
							templateHandler.getSupplyTemplate(), "Supply");
					eOutSuppliesElem.appendChild (eOutSupplyElem);
					added = true;
				}
			}
		}
		return added;
	}

	/*
	 *  skipDuplicateInput method is used to skip duplicate records in Output xml.
	 */


	private boolean skipDuplicateInput(
			YFS_Inventory_Supply_Temp yfs_Inventory_Supply_Temp) {

		StringBuilder keySupply = new StringBuilder("");

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getOrganization_Code())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getOrganization_Code());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getItem_Id())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getItem_Id());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getProduct_Class())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getProduct_Class());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getUom())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getUom());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getInventory_Tag_Key())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getInventory_Tag_Key());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getSupply_Type())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getSupply_Type());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getSegment())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getSegment());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getSegment_Type())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getSegment_Type());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getEta())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getEta());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getShip_By_Date())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getShip_By_Date());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getSupply_Reference_Type())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getSupply_Reference_Type());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getSupply_Reference())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getSupply_Reference());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getSupply_Line_Reference())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getSupply_Line_Reference());	
		}

		if(YFCCommon.isVoid(yfs_Inventory_Supply_Temp.getAvailability_Type())){
			keySupply.append("");
		}
		else
		{
			keySupply.append(yfs_Inventory_Supply_Temp.getAvailability_Type());	
		}
		if(uniqueSupplyHashsetOutput.contains(keySupply.toString())){
			return true;	
		}
		else{
			uniqueSupplyHashsetOutput.add(keySupply.toString());
			return false;	
		}
	}


	/**
	 * Groups supplies by item key, creating the list the first time a key is seen.
	 */
	private void addItemInventorySupplyTempMap(YFS_Inventory_Supply_Temp oSupplyTemp) {
		String key = getMapKey (oSupplyTemp);
		ArrayList<YFS_Inventory_Supply_Temp> list = this.mapItemSupplyTemp
				.get (key);
		if (list == null) {
			list = new ArrayList<YFS_Inventory_Supply_Temp>();
			this.mapItemSupplyTemp.put (key, list);
		}
		list.add (oSupplyTemp);
	}

	private ArrayList<YFS_Inventory_Supply_Temp> getItemInventorySupplyTempMap(String key) {
		return this.mapItemSupplyTemp.get (key);
	}

	/**
	 * On the first removed supply for a key, the item's whole entry in the kept map is dropped, so
	 * getOutputSupplyElem falls through to the removed list for that item.
	 */
	private void addItemRemovedInventorySupplyTempMap(
			YFS_Inventory_Supply_Temp oSupplyTemp) {
		String key = getMapKey (oSupplyTemp);
		ArrayList<YFS_Inventory_Supply_Temp> list = this.mapItemRemovedSupplyTemp
				.get (key);
		if (list == null) {
			list = new ArrayList<YFS_Inventory_Supply_Temp>();
			this.mapItemRemovedSupplyTemp.put (key, list);
			this.mapItemSupplyTemp.remove (key);
		}
		list.add (oSupplyTemp);
	}

	private ArrayList<YFS_Inventory_Supply_Temp> getItemRemovedInventorySupplyTempMap(
			String key) {
		return this.mapItemRemovedSupplyTemp.get (key);
	}

	/**
	 * Example key: organization "ORG1", item "ITEM9", unit "EACH" and a null product class give
	 * "ORG1:ITEM9:EACH:". A null product class becomes an empty string.
	 */
	private String getMapKey(YFS_Inventory_Supply_Temp oSupplyTemp) {
		return oSupplyTemp.getOrganization_Code() + ":"
		+ oSupplyTemp.getItem_Id() + ":" + oSupplyTemp.getUom() + ":"
		+ (oSupplyTemp.getProduct_Class() == null
		? ""
				: oSupplyTemp.getProduct_Class());
	}

	/**
	 * Built from the input attributes as they stand, so it matches getMapKey only when those
	 * attributes equal the values stored on the supplies.
	 */
	private String getMapKeyFromItem(YFCElement eItemElem) {
		return eItemElem.getAttribute ("InventoryOrganizationCode") + ":"
		+ eItemElem.getAttribute ("ItemID") + ":"
		+ eItemElem.getAttribute ("UnitOfMeasure") + ":"
		+ eItemElem.getAttribute ("ProductClass");
	}

	static {
		// Runs once when the class loads and fills updateInvItemSql.
		prepareUpdateInventoryItemKeyInSupplyTempSql();
	}

	/**
	 * Plain supplies of the current batch, in read order. Insert, validation and the count check
	 * all work on this set.
	 */
	private Set<YFS_Inventory_Supply_Temp> invSupplyTempCol = new LinkedHashSet<YFS_Inventory_Supply_Temp>();

	/**
	 * Duplicate keys skipped by insert() in this batch. Only its size is used, as the correction
	 * in the count check.
	 */
	private ArrayList<String> invSupplyTempColUpdated = new ArrayList<String>();


	/**
	 * Supplies with tag details, inserted one by one by handleInventorySupplyTag.
	 */
	private ArrayList<YFS_Inventory_Supply_Temp> invTagSupplyTempCol = new ArrayList<YFS_Inventory_Supply_Temp>();
	/**
	 * Plain supplies dropped because no catalog item was found for them.
	 */
	private ArrayList<YFS_Inventory_Supply_Temp> invRemovedSupplyTempCol = new ArrayList<YFS_Inventory_Supply_Temp>();

	/**
	 * Supplies of the current batch grouped by item key, including tagged supplies, for building
	 * the output.
	 */
	private HashMap<String, ArrayList<YFS_Inventory_Supply_Temp>> mapItemSupplyTemp = new HashMap<String, ArrayList<YFS_Inventory_Supply_Temp>>();

	/**
	 * Removed supplies grouped by item key. clear() does not empty it.
	 */
	private HashMap<String, ArrayList<YFS_Inventory_Supply_Temp>> mapItemRemovedSupplyTemp = new HashMap<String, ArrayList<YFS_Inventory_Supply_Temp>>();

	private YCMTransactionCache ycmTransactionCache;

	/** Ship node id */
	private String shipnode_Key;

	//Attributes which we read from input XML and need to output back
	private String yantra_Message_Group_ID;
	private String apply_differences;
	private String complete_inventory_flag;
	private String reason_code;
	private String reason_text;
	/** Inventory Item Key */
	private String inventory_Item_Key;

	private YFSContext ctx;

	/**
	 * Maximum number of Item elements that readXML reads per call.
	 */
	private int threshold = 1000;
	/**
	 * Number of Item elements not yet read. It is -1 until the first readXML.
	 */
	private int lastIndex = -1;
	/**
	 * One below the last index read. getXML stops just above it.
	 */
	private int startIndex = -1;
	/**
	 * Index of the first item read in the current batch.
	 */
	private int currentStartIndex = -1;
	private YFCNodeList<YFCElement> nlItem;

	/**
	 * Created by the first getXML call and reused for every later batch.
	 */
	private INVLoadInventoryMismatchTemplate templateHandler;

	/**
	 * Taken from the ValidateItems header attribute, false when absent. When true, supplies with
	 * no catalog item are left out of the database.
	 */
	private boolean bValidateItems;

	/**
	 * PublishedTime from the input header, echoed on the output root when the template includes
	 * it.
	 */
	private YTimestamp oInvSnapshotTime;
}

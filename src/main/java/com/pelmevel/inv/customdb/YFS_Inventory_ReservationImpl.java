/*
 * Extends the inventory reservation entity with ordering, a debug string, XML output enriched with
 * item and tag data, and construction of a ReserveItemInventory input. compareTo ranks records
 * field by field and then by dates, with compareDates handling void dates. getXML renders the base
 * entity first, then appends Item and Tag children when the template asks for them or no template
 * is given. generateInputXML asks to cancel the stored quantity and reserve none. A lock flag is
 * held only in memory and may be set only on records that are not new.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Inventory_TagDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.Map;

public class YFS_Inventory_ReservationImpl extends YFS_Inventory_Reservation {
	private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Inventory_ReservationImpl.class);

	/**
	 * Orders reservations by item, node, owner, segment, reservation id,
	 * demand type, tag and then by dates.
	 */
	public int compareTo(Object o) {
		// Any object that is not a reservation, null included, makes this method return -1.
		if (o instanceof YFS_Inventory_Reservation)
			return compareTo((YFS_Inventory_Reservation) o);
		else
			return -1;
	}

	private int compareTo(YFS_Inventory_Reservation other) {
		int icmp;
		// Fields are compared in fixed priority and the first non-zero result decides; for
		// example, equal item keys but different ship node keys return the ship node comparison.
		icmp = YFCCommon.compareStrings(getInventory_Item_Key(), other.getInventory_Item_Key());
		if (icmp != 0)
		{
			return icmp;
		}
		icmp = YFCCommon.compareStrings(getShipnode_Key(), other.getShipnode_Key());
		if (icmp != 0) {
			return icmp;
		}
		icmp = YFCCommon.compareStrings(getOwner_Key(), other.getOwner_Key());
		if (icmp != 0) {
			return icmp;
		}
		icmp = YFCCommon.compareStrings(getSegment(), other.getSegment());
		if (icmp != 0) {
			return icmp;
		}
		icmp = YFCCommon.compareStrings(getReservation_Id(), other.getReservation_Id());
		if (icmp != 0) {
			return icmp;
		}
		icmp = YFCCommon.compareStrings(getDemand_Type(), other.getDemand_Type());
		if (icmp != 0) {
			return icmp;
		}
		icmp = YFCCommon.compareStrings(getInventory_Tag_Key(), other.getInventory_Tag_Key());
		if (icmp != 0) {
			return icmp;
		}

		// Each date is compared only when the other record has it, so if this record has a ship
		// date and the other's is void, the field is skipped and the two may still compare equal.
		if (!YFCCommon.isVoid(other.getShip_Date())) {
			icmp = compareDates(getShip_Date(), other.getShip_Date());
			if (icmp != 0) {
				return icmp;
			}
		}
		if (!YFCCommon.isVoid(other.getMin_Ship_By_Date())) {
			icmp = compareDates(getMin_Ship_By_Date(), other.getMin_Ship_By_Date());
			if (icmp != 0) {
				return icmp;
			}
		}
		if (!YFCCommon.isVoid(other.getProduct_Availability_Date())) {
			icmp = compareDates(getProduct_Availability_Date(), other.getProduct_Availability_Date());
			if (icmp != 0) {
				return icmp;
			}
		}
		return 0;
	}

	/**
	 * Compares two dates. Either Date could be passed as null. If both are
	 * null, returns 0; if date1 is null, return -1; if date2 is null returns
	 * +1.
	 * 
	 * @param t1
	 * @param t2
	 * @return
	 */
	private static int compareDates(YDate t1, YDate t2) {
		// A void date sorts before any set date: void against set gives -1, set against void gives
		// +1, and both void give 0.
		if (YFCCommon.isVoid(t1)) {
			if (YFCCommon.isVoid(t2)) {
				return 0;
			} else {
				return -1;
			}
		} else if (YFCCommon.isVoid(t2)) {
			return +1;
		}
		return t1.compareTo(t2);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("InventoryReservation[");
		sb.append(" InvResKey:").append(getInventory_Reservation_Key());
		sb.append(" InvItemKey:").append(getInventory_Item_Key());
		sb.append(" Node:").append(getShipnode_Key());
		sb.append(" DemandType:").append(getDemand_Type());
		sb.append(" Quantity:").append(getQuantity());
		sb.append(" OwnerKey:").append(getOwner_Key());
		sb.append(" MinShipByDate:").append(getMin_Ship_By_Date());
		sb.append(" InvTagKey:").append(getInventory_Tag_Key());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Add inventory item node.
	 */
	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
		YFCElement outElem = super.getXML(doc, template, elementName);
		YFSContext oEnv = (YFSContext)getDBContext();
		// The Item child is built when there is no template or the template has an Item child.
		if ((template == null) || ((template.getChildElement("Item") != null))) {
			YFCElement itemTemplate = (template == null) ? null : (YFCElement) template.getChildElement("Item");
			boolean includeAll = false;
			{
				Map amap = (itemTemplate == null) ? null : itemTemplate.getAttributes();
				// An Item template with no attributes, or no template at all, means every
				// description attribute is written.
				if ((amap == null) || (amap.size() == 0)) {
					includeAll = true;
				}
			}
			// The inventory item is fetched through the availability manager for this
			// reservation's owner key.
			YFS_Inventory_Item oInvItem = INVFactory.getInstance().getAvailabilityManager(oEnv, getOwner_Key()).getInventoryItem(oEnv, getInventory_Item_Key());
			YFCElement itemElem = (YFCElement) oInvItem.getXML(outElem.getOwnerDocument(), itemTemplate, "Item");
			outElem.appendChild(itemElem);
			YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails(oEnv, oInvItem.getOrganization_Code(), oInvItem.getItem_Id(), oInvItem.getProduct_Class(), oInvItem.getUom());
			// When the catalog has no item details, a blank item is used, so the description
			// attributes come from an empty instance instead of a null dereference.
			if (oItem == null) {
				oItem = YFS_Item.newInstance(oEnv);
			}
			if (includeAll || itemTemplate.hasAttribute("Description")) {
				itemElem.setAttribute("Description", oItem.getDescription());
			}
			if (includeAll || itemTemplate.hasAttribute("ShortDescription")) {
				itemElem.setAttribute("ShortDescription", oItem.getShort_Description());
			}
			if (includeAll || itemTemplate.hasAttribute("ExtendedDescription")) {
				itemElem.setAttribute("ExtendedDescription", oItem.getExtended_Description());
			}
			// Language descriptions are added when there is no item template or it contains
			// LanguageDescriptionList.
			if ((itemTemplate == null) || ((itemTemplate.getChildElement("LanguageDescriptionList") != null))) {
				YFCElement langDescListTemplate = (itemTemplate == null) ? null
						: (YFCElement) itemTemplate.getChildElement("LanguageDescriptionList");
				YCMFactory.getInstance().getItemFactory().addLanguageDescNodes(oEnv, itemElem, oItem, langDescListTemplate);
			}
		}
		if ((template == null) || ((template.getChildElement("Tag") != null))) {
			// A Tag child is written only when the reservation carries a tag key, even if the
			// template asks for Tag.
			if (!(YFCCommon.isVoid(getInventory_Tag_Key()))) {
				YFS_Inventory_Tag oInvTag = INVFactory.getInstance().getAvailabilityManager(oEnv, getOwner_Key()).getInventoryTag(oEnv, getInventory_Tag_Key());
				YFCElement tagTemplate = (template == null) ? null : (YFCElement) template.getChildElement("Tag");
				YFCElement tagElem = (YFCElement) oInvTag.getXML(outElem.getOwnerDocument(), tagTemplate, "Tag");
				outElem.appendChild(tagElem);
			}
		}
		return outElem;
	}

	/**
	 * Generate the input XML for ReserveItemInventory from the data in this
	 * object. Does its best to populate the elements.
	 * 
	 * @param ctx
	 * @param doc
	 */
	public void generateInputXML(YFSContext ctx, YFCDocument doc) {
		cat.beginTimer("generateInputXML");
		// The new element is appended under the document's existing root, so the document must
		// already have a root element.
		YFCElement eReservation = doc.createElement("ReserveItemInventory");
		doc.getDocumentElement().appendChild(eReservation);
		YFCElement eTag = doc.createElement("Tag");
		eReservation.appendChild(eTag);
		eReservation.setAttribute("InventoryReservationKey", getInventory_Reservation_Key());
		eReservation.setAttribute("DemandType", getDemand_Type());
		// The expiration date is dereferenced here, so it must be set before this call.
		eReservation.setAttribute("ExpirationDate", getExpiration_Date().getYDate());
		// With no ship node, the input says no node is required and sends an empty ShipNode.
		if (YFCCommon.isVoid(getShipnode_Key())) {
			eReservation.setAttribute("IsShipNodeRequired", "N");
			eReservation.setAttribute("ShipNode", "");
		} else {
			eReservation.setAttribute("ShipNode", getShipnode_Key());
		}
		// Item id, product class and unit of measure come from the inventory item in the context
		// cache, not from this record.
		YFS_Inventory_Item oInvItem = INVFactory.getCache(ctx).getInventoryItem(ctx, getInventory_Item_Key());
		eReservation.setAttribute("ItemID", oInvItem.getItem_Id());
		eReservation.setAttribute("MinShipByDate", getMin_Ship_By_Date());
		eReservation.setAttribute("OrganizationCode", getOwner_Key());
		eReservation.setAttribute("ProductClass", oInvItem.getProduct_Class());
		// The whole stored quantity is sent as the quantity to cancel, with zero to reserve.
		eReservation.setAttribute("QtyToBeCancelled", getQuantity());
		eReservation.setAttribute("QtyToBeReserved", 0L);
		eReservation.setAttribute("ReservationID", getReservation_Id());
		eReservation.setAttribute("ReservationPool", getSegment());
		eReservation.setAttribute("ReservationPoolType", getSegment_Type());
		eReservation.setAttribute("ShipDate", getShip_Date());
		eReservation.setAttribute("UnitOfMeasure", oInvItem.getUom());
		// These attributes are always written as empty strings.
		eReservation.setAttribute("InvPictureIncorrectTillDate", "");
		eReservation.setAttribute("NodeControlType", "");
		eReservation.setAttribute("StartDate", "");
		eReservation.setAttribute("DeliveryMethod", getDelivery_Method());
		// Without a tag key the tag attributes are empty; otherwise the tag row is read by its key
		// to fill batch, lot and revision.
		if (YFCCommon.isVoid(getInventory_Tag_Key())) {
			eTag.setAttribute("BatchNo", "");
			eTag.setAttribute("LotNumber", "");
			eTag.setAttribute("RevisionNo", "");
		} else {
			PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome) YFS_Inventory_TagDBHome.getInstance());
			bldr.appendString("INVENTORY_TAG_KEY", "=", getInventory_Tag_Key());
			YFS_Inventory_Tag retVal = YFS_Inventory_TagDBHome.getInstance().selectWithWhere(ctx, bldr);
			eTag.setAttribute("BatchNo", retVal.getBatch_No());
			eTag.setAttribute("LotNumber", retVal.getLot_Number());
			eTag.setAttribute("RevisionNo", retVal.getRevision_No());
		}
		
		cat.endTimer("generateInputXML");
	}

	
    /**
     * Held only in this object and not stored as a column.
     */
    private boolean bIsLocked = false;

    /**
     * returns the locked status of inventory reservation record
     */
    public boolean isLocked() {
      return this.bIsLocked;
    }

   /**
    * set the locked state of inventory reservation record
    */
    public void setLocked(boolean b) {
      // Locking is allowed only on records already in the database; a new record raises a
      // CodingError.
      if(isNewRecord()){
        throw new YFCException("CodingError","Method being called on a new inventory reservation record");
      }
      this.bIsLocked = b;
    }
}

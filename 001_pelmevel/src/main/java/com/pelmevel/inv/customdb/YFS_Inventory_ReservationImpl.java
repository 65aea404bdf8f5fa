/*
 * Extends the reservation entity with an ordering, a debug string and XML output that nests item
 * and tag details. The ordering compares string keys one after another (item key, ship node,
 * owner, segment, reservation id, demand type, tag key), then three dates, and returns the first
 * nonzero result. getXML starts from the superclass element. Guided by the template's Item and Tag
 * children, it loads the inventory item, the catalog item and the inventory tag through the
 * factories and appends their elements.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.Map;

public class YFS_Inventory_ReservationImpl extends YFS_Inventory_Reservation
{
    
	/**
	 * Any argument that is not a reservation sorts as -1, before this one; this includes null,
	 * because instanceof is false for null.
	 */
	public int compareTo(Object oThat) {
		if (oThat instanceof YFS_Inventory_Reservation) {
				return compareTo( (YFS_Inventory_Reservation)oThat );
		}
		else {
			return -1;
		}
	}
	
	/**
	 * The first key that differs decides the result. With equal item keys and ship nodes N1 and
	 * N2, the ship node comparison is returned, and owner, segment and the later keys are never
	 * read.
	 */
	private int compareTo(YFS_Inventory_Reservation other) {
		int icmp;
		icmp = YFCCommon.compareStrings( getInventory_Item_Key(), other.getInventory_Item_Key() );
		if (icmp != 0)
			return icmp;
        icmp = YFCCommon.compareStrings( getShipnode_Key(), other.getShipnode_Key() );
        if (icmp != 0)
            return icmp;
        icmp = YFCCommon.compareStrings( getOwner_Key(), other.getOwner_Key() );
        if (icmp != 0)
            return icmp;
        icmp = YFCCommon.compareStrings( getSegment(), other.getSegment() );
        if (icmp != 0)
            return icmp;
        icmp = YFCCommon.compareStrings( getReservation_Id(), other.getReservation_Id() );
        if (icmp != 0)
            return icmp;
        icmp = YFCCommon.compareStrings( getDemand_Type(), other.getDemand_Type() );
        if (icmp != 0)
            return icmp;
        icmp = YFCCommon.compareStrings( getInventory_Tag_Key(), other.getInventory_Tag_Key() );
        if (icmp != 0)
            return icmp;
		// Each date is compared only when the argument has it. If the argument's ship date is
		// void, this reservation's ship date is skipped, so an otherwise equal dated reservation
		// compares as 0 against an undated argument.
		if (!YFCCommon.isVoid( other.getShip_Date() )) {
		    icmp = compareDates( getShip_Date(), other.getShip_Date() );
			if (icmp != 0)
				return icmp;
		}
		if (!YFCCommon.isVoid( other.getMin_Ship_By_Date() )) {
		    icmp = compareDates( getMin_Ship_By_Date(), other.getMin_Ship_By_Date() );
			if (icmp != 0)
				return icmp;
		}
		if (!YFCCommon.isVoid( other.getProduct_Availability_Date() )) {
		    icmp = compareDates( getProduct_Availability_Date(), other.getProduct_Availability_Date() );
			if (icmp != 0)
				return icmp;
		}
		return 0;
	}
    
	/**
	 * Void dates sort first. Both void gives 0, only t1 void gives -1 and only t2 void gives 1;
	 * otherwise YDate's own ordering applies.
	 */
	private static int compareDates(YDate t1, YDate t2) {
		if (YFCCommon.isVoid( t1 )) {
			if (YFCCommon.isVoid( t2 ))
				return 0;
			return -1;
		}
		if (YFCCommon.isVoid( t2 ))
			return 1;
		return t1.compareTo(t2);
	}    
	
	public String toString() {
	    StringBuffer sb = new StringBuffer();
	    // Only some fields are printed; segment, reservation id, ship date and product
	    // availability date are left out.
	    sb.append("InventoryReservation[");
	    sb.append(" InvResKey:").append(  getInventory_Reservation_Key() );
	    sb.append(" InvItemKey:").append( getInventory_Item_Key() );
	    sb.append(" Node:").append( getShipnode_Key() );
	    sb.append(" DemandType:").append( getDemand_Type() );
	    sb.append(" Quantity:").append( getQuantity() );
	    sb.append(" OwnerKey:").append( getOwner_Key() );
	    sb.append(" MinShipByDate:").append( getMin_Ship_By_Date() );
	    sb.append(" InvTagKey:").append( getInventory_Tag_Key() );
	    sb.append("]");
	    return sb.toString();
	}
	
	/**
     * as we are going to access inv Item Object, it will return irrelevant data for if template doesn't contain
     * inv item attributes. To avoid all such situations, we are passing templates to Inv Item object if and
     * only if Template has Item Element
     */
    public YFCElement getXML( YFCDocument oXMLDoc, YFCElement oTempl, String sChildElementName )
    {
        // The base element comes from the superclass, and child elements are built in its owner
        // document so they can be appended to it.
        YFCElement oOutElem = super.getXML(oXMLDoc, oTempl, sChildElementName);
        YFSContext oEnv = (YFSContext) getDBContext();
        
        // Item details are added when there is no template at all, or when the template names an
        // Item child.
        if( oTempl == null || oTempl.getChildElement( "Item" ) != null )
        {
            YFCElement oItemTempl = oTempl == null ? null : oTempl.getChildElement( "Item" );
            boolean isAllAttributeRequired=false;
            // A missing Item template, or one without attributes, means every description is
            // wanted. <Item/> adds all three descriptions, while <Item Description=""/> adds only
            // Description.
            Map amap = ((oItemTempl == null) ? null : oItemTempl.getAttributes());
            if ((amap == null) || (amap.size() == 0))
                isAllAttributeRequired=true;
            
            YFS_Inventory_Item oInvItem = INVFactory.getInstance().getAvailabilityManager().getInventoryItem( oEnv, getInventory_Item_Key() );
            YFCElement oItemElem = oInvItem.getXML( oOutElem.getOwnerDocument(), oItemTempl, "Item" );// passing template to get attributes specified in it
            oOutElem.appendChild(oItemElem);
            
            // If the catalog item is not found, a new empty entity stands in, so the description
            // getters below can still be called.
            YFS_Item oItem = YCMFactory.getInstance().getItemFactory().getItemDetails( oEnv, oInvItem.getOrganization_Code(), oInvItem.getItem_Id(), oInvItem.getProduct_Class(), oInvItem.getUom() );
            if( oItem == null )
            {
                oItem = YFS_Item.newInstance();
            }
            
            // The short-circuit keeps oItemTempl from being dereferenced when it is null, since a
            // null Item template always sets isAllAttributeRequired.
            if(isAllAttributeRequired || oItemTempl.hasAttribute("Description"))
                oItemElem.setAttribute( "Description", oItem.getDescription() );
            if(isAllAttributeRequired || oItemTempl.hasAttribute("ShortDescription"))
                oItemElem.setAttribute( "ShortDescription", oItem.getShort_Description() );
            if(isAllAttributeRequired || oItemTempl.hasAttribute("ExtendedDescription"))
            oItemElem.setAttribute( "ExtendedDescription", oItem.getExtended_Description() );
            
            // if Template doesn't contain attribute at all, you will get description element for all language
            // else you will get element for only those languages that are specified in xml.
            if(  oItemTempl == null || oItemTempl.getChildElement("LanguageDescriptionList") != null )
            {
                YFCElement oLangDescListTempl =  oItemTempl == null ? 
                        null : oItemTempl.getChildElement("LanguageDescriptionList") ;
                         
                YCMFactory.getInstance().getItemFactory().addLanguageDescNodes( oEnv, oItemElem, oItem, oLangDescListTempl);
            }
            
        }
        
        // The tag is looked up only when the template allows it and this reservation has a tag
        // key, so untagged reservations get no Tag element.
        if( (oTempl == null || oTempl.getChildElement( "Tag" ) != null) && !YFCCommon.isVoid(getInventory_Tag_Key())){
            YFS_Inventory_Tag oInvTag  = INVFactory.getInstance().getAvailabilityManager().getInventoryTag( oEnv, getInventory_Tag_Key() );
            YFCElement oTagTempl = oTempl == null ? null : oTempl.getChildElement( "Tag" );// passing template to get attributes specified in it
            YFCElement oTagElem = oInvTag.getXML( oOutElem.getOwnerDocument(), oTagTempl, "Tag" );
            oOutElem.appendChild(oTagElem);
        }
            
        
        return oOutElem;
    }

    
}

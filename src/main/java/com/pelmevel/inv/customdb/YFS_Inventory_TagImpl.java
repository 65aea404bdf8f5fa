package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item_Tag;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class YFS_Inventory_TagImpl
    extends YFS_Inventory_Tag
{
    private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Inventory_TagImpl.class);    
	/**
	 * Audit columns, lock id and totals are skipped both by the emptiness check and by matching.
	 */
	private static Set attributesExcludedFromMatch = new HashSet();
	static
	{
		//exclude the audit data and totals from matches
		attributesExcludedFromMatch.add( "Createprogid" );
		attributesExcludedFromMatch.add( "Modifyprogid" );
		attributesExcludedFromMatch.add( "Modifyts" );
		attributesExcludedFromMatch.add( "Createts" );
		attributesExcludedFromMatch.add( "Createuserid" );
		attributesExcludedFromMatch.add( "Modifyuserid" );
		attributesExcludedFromMatch.add( "Lockid" );
		attributesExcludedFromMatch.add( "TotalDemand" );
		attributesExcludedFromMatch.add( "TotalOnhandSupply" );
		attributesExcludedFromMatch.add( "TotalOtherSupply" );
	}

	/**
	 * Returns true if all the (non DB related) attributes of this object are null/void
	 * @return boolean value to indicate result of the validation above
	 */
	public boolean areAllAttributesEmpty() {
		boolean retVal = true;
		String sName = "";
		Set attrNames = getXMLAttributeNames();
		for (Iterator i = attrNames.iterator(); i.hasNext();) {
			sName = (String) i.next();
			if (attributesExcludedFromMatch.contains( sName ))
				continue; //skip attributes excluded from matches			
			// Numeric attributes equal to zero count as empty, like void values.
			if (!YFCCommon.isVoid( getAttrForXMLName( sName )) &&
					!((getAttributeType(sName) == Long.class && ((Long)getAttrForXMLName(sName)).longValue() == 0)) && 
					!((getAttributeType(sName) == Double.class && ((Double)getAttrForXMLName(sName)).doubleValue() == 0))) {
				retVal = false;
				break;
			}
				
		}
		return retVal;
	}
    
	/**
	 * Method loops through all XML attributes of this tag and returns true
	 * if all the non-void attributes of the matchToTag object match
	 * the corresponding attributes of this tag object.
	 * @param oMatchToTag DB object containing attributes values
	 * @return true if matching tag is found otherwise false.
	 */
    public boolean matchesFilterCriteria(YFS_Inventory_Tag oMatchToTag ) {
        boolean retVal = true;
        String sName = "";
        // A tag number in the criteria decides the result alone; no other attribute is compared.
        if (!YFCCommon.isVoid( oMatchToTag.getTag_Number() )) {
        	if (YFCCommon.equals( oMatchToTag.getTag_Number(), getTag_Number() ))
        		return true; //once tag ids match, we don't need to compare anymore
        	else
        		return false;
        }
        // Checked only when the criteria has no tag number; the tag key then decides alone.
        if (!YFCCommon.isVoid( oMatchToTag.getInventory_Tag_Key() )) {
        	if (YFCCommon.equals( oMatchToTag.getInventory_Tag_Key(), getInventory_Tag_Key() ))
        		return true; //once tag ids match, we don't need to compare anymore
        	else
        		return false;
        }
        Set attrNames = getXMLAttributeNames();
        for (Iterator i = attrNames.iterator(); i.hasNext();) {
            sName = (String) i.next();
            if (attributesExcludedFromMatch.contains( sName ))
            	continue; //skip matches that are excluded 
            // Numeric attributes never take part in matching.
            if (getAttributeType(sName) == Long.class || getAttributeType(sName) == Double.class)
                continue;//numeric (Long or Double) attributes are ignored
            Object matched = oMatchToTag.getAttrForXMLName( sName );
            // Void criteria values act as wildcards; with no non-void values, every tag matches.
            if (!YFCCommon.isVoid( matched )) {
                Object thisObjectValue = getAttrForXMLName(sName); 
                if (!YFCCommon.equals( matched, thisObjectValue )) {
                	//this means the matching tag value is not equal to corresponding attr value of the current tag
                    retVal = false;
                    break;
                }
            }
        }
        return retVal;
    }

    
    /**
	 * Method loops through the item tag attribute names and returns false if, for any
	 * attribute whose item tag identifier is '02', the non-void value of oMatchToTag
	 * differs from the value of this tag object; otherwise returns true.
	 * @param oInv inventory structure which contains reference for oItem 
	 * @param oMatchToTag DB object containing attributes values
	 * @return true if matching tag is found otherwise false.
	 */
    public boolean matchesPartialFilterCriteria(YFS_INVENTORY_MAIN_STRUCT oInv, YFS_Inventory_Tag oMatchToTag ) {
    	
        // Unlike full matching, a differing tag number or key does not fail here; it falls through
        // to the attribute check.
        if (!YFCCommon.isVoid( oMatchToTag.getTag_Number() ) && YFCCommon.equals( oMatchToTag.getTag_Number(), getTag_Number())){
        	return true; //once tag ids match, we don't need to compare anymore
        }
        if (!YFCCommon.isVoid( oMatchToTag.getInventory_Tag_Key() ) && YFCCommon.equals( oMatchToTag.getInventory_Tag_Key(), getInventory_Tag_Key()))
        	return true; //once tag ids match, we don't need to compare anymore
        
        // Only attributes the item marks with identifier "02" are compared; all others are
        // ignored.
        YFS_Item_Tag oItemTag = oInv.oItem.getInventoryTagAttributes();
        Set colItemTagAttrNames = YFS_Item_Tag.getXMLAttributeNames();
        String sName = null;
        
        if (colItemTagAttrNames!=null && colItemTagAttrNames.size() > 0){
	        for (Iterator i = colItemTagAttrNames.iterator(); i.hasNext();){
	             sName = (String) i.next();         
	            if (attributesExcludedFromMatch.contains( sName ))
	            	continue; //skip matches that are excluded 
	            if (getAttributeType(sName) == Long.class || getAttributeType(sName) == Double.class)
	                continue;//numeric (Long or Double) attributes are ignored
	            // Item tag values are cast to String, so they must be strings or null.
	            String sValue = (String) oItemTag.getAttrForXMLName(sName);
	            if (YFCCommon.equals(sValue, "02")){
	                Object oMatchIdentifierObj = oMatchToTag.getAttrForXMLName(sName); //oMatchIdentifierObj could be of Object type [String's, Integers, etc]
	                if( !YFCCommon.isVoid( oMatchIdentifierObj ) &&  
	            		!YFCCommon.equals(oMatchIdentifierObj, getAttrForXMLName(sName))) { 
	                       //this means the matching tag value is not equal to corresponding attr value of the current tag
	                       return false;
	                   }
	            }
	        }
        }
        return true;
}
}

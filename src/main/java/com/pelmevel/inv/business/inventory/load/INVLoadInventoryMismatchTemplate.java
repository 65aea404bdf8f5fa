package com.pelmevel.inv.business.inventory.load;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import java.util.Map;

/**
 * Template for {@link INVLoadInventoryMismatch}
 */
public class INVLoadInventoryMismatchTemplate {

    /**
     * Reads the loadInventoryMismatch API template and records which
     * attributes are to be included in the output.
     */
    public INVLoadInventoryMismatchTemplate(YFSContext ctx, YFCDocument ownerDocument )
    { 
        YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(ctx, "loadInventoryMismatch", ownerDocument, null );
        // With no API template there is nothing to decide the output from, so this fails with
        // YFS10379 naming the API.
        if( templateDoc == null )
        {
            YFCException ex = new YFCException( "YFS10379" );
            ex.setAttribute( "APIName", "loadInventoryMismatch" );
            throw ex;
        }
        
        YFCElement eTemplateItemsElem = templateDoc.getDocumentElement();
        
        // read the items elem attributes to check what to include in the xml
        readItemsElement( eTemplateItemsElem );
                                            
        // Get the item template
        YFCElement eTemplateItemElem = eTemplateItemsElem != null ? eTemplateItemsElem.getChildElement("Item", true ) : null;
        
        // read the item elem attributes to check what to include in the xml
        readItemElement( eTemplateItemElem );
        
        // Get the template for supplies
        YFCElement eSuppliesTemplateElem = eTemplateItemElem != null ? eTemplateItemElem.getChildElement("Supplies") : null;        
        
        // Get the template for a single supply
        eSupplyTemplateElem = eSuppliesTemplateElem != null ? eSuppliesTemplateElem.getChildElement("Supply") : null;
    }
   
    
    public boolean includeApplyDifferences(){ return includeApplyDifferences; }
    
    public boolean includeCompleteInventoryFlag(){ return includeCompleteInventoryFlag; }
    
    public boolean includeReasonCode(){ return includeReasonCode; }
    
    public boolean includeReasonText(){ return includeReasonText; }
    
    public boolean includeShipnode(){ return includeShipnode; }
    
    public boolean includeYantraMessageGroupId(){ return includeYantraMessageGroupId; }
    
    public boolean includeInventoryOrgCode(){ return includeInventoryOrgCode; }
    
    public boolean includeItemId(){ return includeItemId; }
    
    public boolean includeUOM(){ return includeUOM; }

    public boolean includeProductClass(){ return includeProductClass; }
    
    public boolean includeUnprocessed(){ return includeUnprocessed; }
    
	public boolean includePublishedTime() {
		return includePublishedTime;
	}
    
    /**
     * Retrieves the supply template
     */
    public YFCElement getSupplyTemplate(){return eSupplyTemplateElem;}
    

    /**
     * Read the items element
     * @param eTemplateItemsElem - <Items> element in the template
     */
    private void readItemsElement(YFCElement eTemplateItemsElem )
    {
        // if the caller did not specify any attributes then include everything in the xml
        boolean includeAll = false;
        // A template element with no attributes, or no element at all, means that every attribute
        // is included.
        Map<String,String> attributes = eTemplateItemsElem == null ? null : eTemplateItemsElem.getAttributes();
        if( attributes == null || attributes.size() == 0 )
            includeAll = true;

        // Each flag is only ever set to true here, never back to false, so it keeps its field
        // default unless the template asks for it.
        if( includeAll || eTemplateItemsElem.hasAttribute("ApplyDifferences") )
            includeApplyDifferences = true;
       
        if( includeAll || eTemplateItemsElem.hasAttribute("CompleteInventoryFlag") )
            includeCompleteInventoryFlag = true;
        
        if( includeAll || eTemplateItemsElem.hasAttribute("ReasonCode") )
            includeReasonCode = true;
        
        if( includeAll || eTemplateItemsElem.hasAttribute("ReasonText") )
            includeReasonText = true;
    
        if( includeAll || eTemplateItemsElem.hasAttribute("ShipNode") )
            includeShipnode = true;

        if( includeAll || eTemplateItemsElem.hasAttribute("YantraMessageGroupID") )
            includeYantraMessageGroupId = true;
   
        if( includeAll || eTemplateItemsElem.hasAttribute("PublishedTime") )
            includePublishedTime = true;
    }
    
    /**
     * Read the item element
     * @param eTemplateItemElem - <Item> element in the template
     */
    private void readItemElement(YFCElement eTemplateItemElem)
    {
        // if the caller did not specify any attributes then include everything in the xml
        boolean includeAll = false;
        // This is the same include-all rule as for Items, applied to the Item element.
        Map<String,String> attributes = eTemplateItemElem == null ? null : eTemplateItemElem.getAttributes();
        if( attributes == null || attributes.size() == 0 )
            includeAll = true;
        
        if( includeAll || eTemplateItemElem.hasAttribute("InventoryOrganizationCode") )
            includeInventoryOrgCode = true;

        if( includeAll || eTemplateItemElem.hasAttribute("ItemID") )
            includeItemId = true;

        if( includeAll || eTemplateItemElem.hasAttribute("UnitOfMeasure") )
            includeUOM = true;

        if( includeAll || eTemplateItemElem.hasAttribute("ProductClass") )
            includeProductClass = true;

        // Unprocessed is only included when asked for explicitly
        if( eTemplateItemElem.hasAttribute("Unprocessed") )
            includeUnprocessed = true;
    }

    // items...
    private boolean includeApplyDifferences = false;
    private boolean includeCompleteInventoryFlag = false;
    private boolean includeReasonCode = false;
    private boolean includeReasonText = false;
    private boolean includeShipnode = false;
    private boolean includeYantraMessageGroupId = false;
    private boolean includePublishedTime = false;
    
    // item
    private boolean includeInventoryOrgCode = false;
    private boolean includeItemId = false;
    private boolean includeUOM = false;
    private boolean includeProductClass = false;
    private boolean includeUnprocessed = false;
    
    // supply
    private YFCElement eSupplyTemplateElem  = null;
}

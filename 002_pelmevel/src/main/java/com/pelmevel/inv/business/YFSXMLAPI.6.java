package com.pelmevel.inv.business;
import com.pelmevel.shared.dbi.YFS_Inventory_Tag;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.omp.YFSAllocateItemShipNode;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCConsts;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSFieldSizes;
import com.pelmevel.yfs.util.YFSStatusDefns;
import com.pelmevel.yfs.util.YFSTransactionEvents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The interface to the inventory DBI
 */
public class YFSXMLAPI implements YFSErrors, YFSAPILiterals, YFCConsts, YFSConsts, YFSStatusDefns, YFSTransactionEvents, YFSFieldSizes, Comparator {
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSXMLAPI.class);
	
	
	
	    /**
	     * Copies the shared request attributes of the inventory APIs onto the structure. It only
	     * sets fields and reads no database, so callers must validate the root node first.
	     */
	    private void setInvFromElement( YFS_INVENTORY_MAIN_STRUCT oInv,
                                    YFCElement  aElm) {
        cat.beginTimer("setInvFromElement");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(oInv)+":"+YFCLogUtil.toString(aElm));        
        }
        try {
        oInv.sItemId              = aElm.getAttribute("ItemID");
        oInv.sProductClass        = aElm.getAttribute("ProductClass");
        oInv.sUOM                 = aElm.getAttribute("UnitOfMeasure");
        oInv.sDescription         = aElm.getAttribute("Description");
        String sEnterpriseCode        = aElm.getAttribute("EnterpriseCode");
        oInv.sShipNode            = aElm.getAttribute("ShipNode");
        oInv.sOrganizationCode    = aElm.getAttribute("OrganizationCode");
        oInv.sItemOrganizationCode = aElm.getAttribute("ItemOrganizationCode");
        oInv.sReservationId       = aElm.getAttribute("ReservationID");
        // Pass a given delivery method on to the inventory structure
        if(!YFCCommon.isVoid(aElm.getAttribute("DeliveryMethod"))){
            oInv.colDeliveryMethod.add(aElm.getAttribute("DeliveryMethod"));
        }
        oInv.sDemandType          = aElm.getAttribute("DemandType");
        oInv.sInventoryTagKey     = aElm.getAttribute("InventoryTagKey");
        oInv.sTagNumber           = aElm.getAttribute("TagNumber");
        
        oInv.bDemandUpdateOnlyMode = aElm.getBooleanAttribute("DemandUpdateOnlyMode", false);
        
        // Attributes guarded by hasAttribute keep the structure's own default when absent, so an
        // omitted flag is not the same as "N".
        if(aElm.hasAttribute("IsShipNodeRequired")){
            // A passed ship node always makes the ship node required
            oInv.bIsShipNodeRequired   = (!YFCUtils.isVoid(oInv.sShipNode)) ? true : 
                                     aElm.getBooleanAttribute("IsShipNodeRequired");
        }                                     
        if(aElm.hasAttribute("ConsiderInventoryNodeControl")){
            oInv.bConsiderInventoryNodeControl   =  aElm.getBooleanAttribute("ConsiderInventoryNodeControl");
        }
        if(aElm.hasAttribute("AgainstProcurement")){
            oInv.isAgainstProcurement   =  aElm.getBooleanAttribute("AgainstProcurement");
        }
        if ( aElm.hasAttribute("ConsiderAllSegments") )  {
            oInv.bConsiderAllSegments = aElm.getBooleanAttribute("ConsiderAllSegments");
        }
        if ( aElm.hasAttribute("ConsiderAllNodes") )     {
            oInv.bAcrossAllDistributionRule = aElm.getBooleanAttribute("ConsiderAllNodes");
        }
        oInv.sSegment = aElm.getAttribute("Segment");
        oInv.sSegmentType = aElm.getAttribute("SegmentType"); 
        // A DistributionRuleId is read only when ConsiderAllNodes is false, so
        // ConsiderAllNodes="Y" discards any rule passed with it; the flag is set only for a
        // non-void id.
        if ( !oInv.bAcrossAllDistributionRule ) {
            oInv.sDistributionRuleId = aElm.getAttribute("DistributionRuleId");
            if ( !YFCCommon.isVoid(oInv.sDistributionRuleId) ) {
                oInv.bManuallyPassedDistributionRuleId = true;
            }
        }
        // This check depends on ConsiderAllNodes having been read above; with ConsiderAllNodes="Y"
        // the mere presence of ConsiderUnassignedDemand throws YFS10499, even when its value is
        // "N".
        if ( aElm.hasAttribute("ConsiderUnassignedDemand") ) {
        		if ( oInv.bAcrossAllDistributionRule ) {
        		    // ConsiderUnassignedDemand cannot be combined with ConsiderAllNodes
        		    YFCException ex = new YFCException("YFS10499");
        		    ex.setAttribute("ConsiderAllNodes", aElm.getAttribute("ConsiderAllNodes"));
        		    ex.setAttribute("ConsiderUnassignedDemand", aElm.getAttribute("ConsiderUnassignedDemand"));
        		    
        		    throw ex;
        		}
            oInv.b45VersionATPCalc  = aElm.getBooleanAttribute("ConsiderUnassignedDemand");
        }
        // Only a case-insensitive "Y" sets the flag; any other value, or none, leaves it at its
        // previous value rather than forcing false.
        String sBumpLowerPriority = aElm.getAttribute("BumpLowerPriority");
        if ("Y".equalsIgnoreCase ( sBumpLowerPriority ) )  {
        		oInv.bBumpLowerPriority = true; 
        }
        // set the Org code to be the same as enterprise if not set
        if ( YFCUtils.isVoid(oInv.sOrganizationCode) ) {
            oInv.sOrganizationCode = sEnterpriseCode;
        }
        // A missing ShipDate leaves the required ship date untouched, so callers that need one
        // must default it afterwards.
        YTimestamp tTimeStamp = aElm.getYTimestampAttribute("ShipDate");
        if(tTimeStamp != null ) {
          oInv.tRequiredShipDate = aElm.getYTimestampAttribute("ShipDate");
        }
        // EndDate is reduced to its date part, while ShipDate keeps the full timestamp.
        tTimeStamp = aElm.getYTimestampAttribute("EndDate");
        if(tTimeStamp != null) {
          oInv.tATPDemandEndDate = tTimeStamp.getYDate();
        }
        if(aElm.hasAttribute("MinShipByDate")) {
          oInv.tMinShipByDate = aElm.getYDateAttribute("MinShipByDate");
        }
        
        if(aElm.hasAttribute("ConsiderFEFOMatching")) {
          oInv.sConsiderFEFOMatching = aElm.getAttribute("ConsiderFEFOMatching");
          
        }
        
        // Null when no ItemFilter child exists; the element is kept as is, not copied.
        oInv.elemChildModelFilter = aElm.getChildElement("ItemFilter");
        
      }
        finally
        {
        	cat.endTimer("setInvFromElement");
        }
  }
  
  private void processGetDistributionSetup ( YFSContext       oEnv, 
                                             YFCDocument        inDoc,
                                             YFCNode            rootNode,
                                             YFCDocument        outDoc) {
          cat.beginTimer("processGetDistributionSetup");        
          if(cat.isVerboseEnabled()) {
            cat.verbose("Parameters:"+YFCLogUtil.toString(inDoc)+":"+YFCLogUtil.toString(rootNode)+":"+YFCLogUtil.toString(outDoc));        
          }
          try {
            String sTempDate          = null;
            YFS_INVENTORY_MAIN_STRUCT      oInv;
            oInv = new YFS_INVENTORY_MAIN_STRUCT();
            
            // Marks the run as read-only availability so that no inventory is changed.
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = (YFS_Item)YFS_Item.newInstance(oEnv);
            
            // 1 is the element node type
            if(rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"getDistributionSetup")) {
              YFCException ex = new YFCException("YFS10013");
              ex.setAttribute("Expected Root Node ","getDistributionSetup" );
              ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
              ex.setAttribute("YFSXMLAPI", "processGetDistributionSetup");
              throw ex;
            }
            
            setInvFromElement(oInv,(YFCElement)rootNode);
            // Without a ShipDate the availability is computed as of the current database date.
            if ( oInv.tRequiredShipDate == null ) {
            	oInv.tRequiredShipDate = YTimestamp.newTimestamp(oEnv.getDBDate());
            }
            oInv.dRequiredQty = ((YFCElement)rootNode).getDoubleAttribute("RequiredQty");
            // Get supply details is same as the distribution setup except that it will
            // return quantity information of every input className.
            INVFactory.getInstance().getAvailabilityManager(oEnv, oInv.getInvItemOrg()).getSupplyDetails(oEnv, oInv);
            // in all cases when only supply demand is considered, fillCompleteShipNodeDetails
            // is called to ensure the coverage of the item ship nodes
            ensureCompleteShipNodeInclusion(oEnv, oInv);
            
            createOutGetDistributionSetupXML(oEnv, oInv, outDoc);
          }
          finally
          {
            cat.endTimer("processGetDistributionSetup");
          }
    } 
  
  /**
   * Adds every item ship node of the organization's sourcing setup for the selected distribution
   * rule that is not yet among the allocatable nodes.
   */
  private void ensureCompleteShipNodeInclusion( YFSContext oEnv, 
                                                YFS_INVENTORY_MAIN_STRUCT oInv) {
          cat.beginTimer("ensureCompleteShipNodeInclusion");        
          if(cat.isVerboseEnabled()) {
            cat.verbose("Parameters:"+YFCLogUtil.toString(oInv));        
          }
          try {
            YFSSourcingStruct oSourcingStruct = INVFactory.getInstance()
                                                .getAvailabilityManager(oEnv, oInv.getInvItemOrg())
                                                .getSourcingStructForOrganization(oEnv, 
                                                                                  oInv, 
                                                                                  oInv.sOrganizationCode, 
                                                                                  oInv.sDistributionRuleId);
            fillCompleteShipNodeDetails(oEnv, 
                                        oInv, 
                                        oInv.colAllocatableNodes,
                                        oSourcingStruct.colItemShipNode);
          }
          finally
          {
            cat.endTimer("ensureCompleteShipNodeInclusion");
          }
  }

  /**
   * Appends to colAllocatableNodes in place; existing entries are never removed or changed. Nodes
   * are matched by ship node key only, and the nested scan costs one pass of the allocatable list
   * per item ship node.
   */
  private void fillCompleteShipNodeDetails( YFSContext oEnv, 
                                            YFS_INVENTORY_MAIN_STRUCT oInv,
                                            List colAllocatableNodes,
                                            List colItemShipNode) {
          cat.beginTimer("fillCompleteShipNodeDetails");        
          if(cat.isVerboseEnabled()) {
            cat.verbose("Parameters:"+YFCLogUtil.toString(oInv)+":"+YFCLogUtil.toString(colAllocatableNodes)+":"+YFCLogUtil.toString(colItemShipNode));        
          }
          try {
          YFSAllocateItemShipNode oAllocateStruct;
          YFS_Item_Ship_Node oItemShipNode;
          boolean bFoundShipNode = false;
          for(int i=0; i<colItemShipNode.size(); i++) {
            oItemShipNode = (YFS_Item_Ship_Node)colItemShipNode.get(i);
            // Reset for each item ship node so that a match for an earlier node does not suppress
            // this one.
            bFoundShipNode = false;
            for(int j=0; j<colAllocatableNodes.size(); j++) {
              oAllocateStruct = (YFSAllocateItemShipNode)colAllocatableNodes.get(j);
              cat.debug("AllocateStruct->ShipNodeKey="+oAllocateStruct.getShipNodeKey());
              cat.debug("ItemShipNode->ShipNodeKey="+oItemShipNode.getShipnode_Key());
              if(YFCUtils.equals(oAllocateStruct.getShipNodeKey(),   oItemShipNode.getShipnode_Key()) ) {
                bFoundShipNode = true;
                break;
              } 
            }
            // item ship node not in allocatable nodes list, add to the allocatable nodes
            if(!bFoundShipNode) {
              YFSAllocateItemShipNode oAllocateNode = null;
              oAllocateNode = new YFSAllocateItemShipNode();
              oAllocateNode.setItemId(oItemShipNode.getItem_Id());
              oAllocateNode.setShipNodeKey(oEnv, oItemShipNode.getShipnode_Key());
              oAllocateNode.setPriority(oItemShipNode.getPriority());
              // An INFINITE inventory type means the node is not tracked; every other type,
              // including null, counts as tracked.
              if ( YFCUtils.equals("INFINITE", oItemShipNode.getInventorytype()) ) {
                oAllocateNode.setTracked(false);
              } else {
                oAllocateNode.setTracked(true);
              }
              colAllocatableNodes.add(oAllocateNode); 
            }
          }
          }
          finally
          {
            cat.endTimer("fillCompleteShipNodeDetails");
          }
  }
    
    
    /**
     * This is the entry point for supply details. This in turn
     * calls the method that handles supply details
     * @param oEnv The Context object
     * @param inDoc The input Document
     * @return The result of the XAPI
     */
    public YFCDocument getSupplyDetails( YFSContext  oEnv,
                                      YFCDocument  inDoc) {
                                      	
         cat.beginTimer("getSupplyDetails");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(inDoc));        
        }
        try {
          YFCNode   rootNode      = null;
          rootNode = inDoc.getDocumentElement();
        
          return processGetSupplyDetails(oEnv,inDoc,rootNode);
         }
         finally
         {
        	cat.endTimer("getSupplyDetails");
         }
    }
  
     /**
      * This method handles the sequencing of logic for get supply details
      * This cretes the main structures and calls the RTE functions 
      * it also handles the template related logic after getting inventory
      * @param oEnv ContextObject
      * @param inDoc Input Object
      * @param rootNode Root Node of the Xml
      * @return Returns the Output document as a result of this Xapi.
      */
     private YFCDocument processGetSupplyDetails ( YFSContext       oEnv, 
                                                  YFCDocument        inDoc,
                                                  YFCNode            rootNode) {
        cat.beginTimer("processGetSupplyDetails");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(inDoc)+":"+YFCLogUtil.toString(rootNode));        
        }
        try {
            YFS_INVENTORY_MAIN_STRUCT      oInv;
            oInv = new YFS_INVENTORY_MAIN_STRUCT();
            
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = (YFS_Item)YFS_Item.newInstance(oEnv);
            
            // 1 is the element node type
            if(rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"getSupplyDetails")) {
              YFCException ex = new YFCException("YFS10013");
              ex.setAttribute("Expected Root Node ","getSupplyDetails" );
              ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
              ex.setAttribute("YFSXMLAPI", "processGetSupplyDetails");
              throw ex;
            }
            
            // The ShipDate default below runs after this call, so an input ShipDate takes
            // precedence.
            setInvFromElement(oInv,(YFCElement)rootNode);
            
            // set up the tags to be considered
            YFCElement eTagElem = ((YFCElement)rootNode).getChildElement("Tag");
            
            // Without a Tag child the tag filter list is left at the structure's default.
            if (eTagElem!=null) {  
                YFS_Inventory_Tag oTagCriteria = (YFS_Inventory_Tag)YFS_Inventory_Tag.newInstance(oEnv);
                oTagCriteria.readXML(eTagElem);
                oInv.colTagFilterCriteria = new java.util.ArrayList(); 
                oInv.colTagFilterCriteria.add(oTagCriteria);                
            }            
            
            if ( oInv.tRequiredShipDate == null ) {
            	oInv.tRequiredShipDate = YTimestamp.newTimestamp(oEnv.getDBDate());
            }
            oInv.dRequiredQty = ((YFCElement)rootNode).getDoubleAttribute("RequiredQty");
            // Get supply details is same as the distribution setup except that it will
            // return quantity information of every input className.
            // Getting template before creating the XML
            oInv.bDontAggregateSupply = true;
	    oInv.bForGetSupplyDetails = true;
            YFCDocument  templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "getSupplyDetails", 
                                                                   ((YFCElement)rootNode).getOwnerDocument(), null);
            YFCElement templateElem = null;                                                       
            if ( templateDoc != null ){
                templateElem = templateDoc.getDocumentElement();
            } 
            // Has to be always called to fill the boolean bPopulateUnmatchedDemand
            checkUnmatchedDemandTemplate(oEnv, oInv, templateElem);
      
            // Uses the organization code here, whereas the other APIs use the item organization.
            INVFactory.getInstance().getAvailabilityManager(oEnv, oInv.sOrganizationCode).getSupplyDetails(oEnv, oInv);
           
            // Then this call will filter out the elements that is not in the template
            YFCDocument outDoc = createOutSupplyDetailsXML(oEnv, oInv,templateElem);
            // A null result is passed back to the caller unchanged.
            if ( outDoc != null ){
                return outDoc;
            }  
            else {                
              return null;
            }                       
          }
          finally
          {
            cat.endTimer("processGetSupplyDetails");
          }
    } 
    
  
    /**
     * This method is used for to check if the unmatched demands are 
     * passed in the template. IF they are not, the Demand elements are not set
     * @param oEnv
     * @param oInv
     * @param template
     */
    private void checkUnmatchedDemandTemplate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCElement template) {
    	// Sets the flag only when the path ShipNodes/ShipNode/UnmatchedDemands/Demand is present;
    	// a template lacking any step leaves the flag as it was.
    	if ( template != null ) {
	        YFCElement  eShipNodes = template.getChildElement("ShipNodes");
	        if ( eShipNodes != null ){
	            YFCElement  eShipNode = eShipNodes.getChildElement("ShipNode");
	            if (eShipNode != null ) {
	                YFCElement unmatchedDemandsTemplate = eShipNode.getChildElement("UnmatchedDemands");
	                if ( unmatchedDemandsTemplate != null ) {
	                    YFCElement  eDemandNode = unmatchedDemandsTemplate.getChildElement("Demand");
                        if ( eDemandNode != null ) {
	                        oInv.bPopulateUnmatchedDemand       = true;
	                    }
	                } 
	            }                
	        }
    	}
    	else {
    		// Without a template the unmatched demands are always populated
    		oInv.bPopulateUnmatchedDemand = true;
    	}
    
    }
     
  
  private void processGetATP ( YFSContext       oEnv, 
                               YFCNode             rootNode,
                               YFCDocument         outDoc) {
        cat.beginTimer("processGetATP");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(rootNode)+":"+YFCLogUtil.toString(outDoc));        
        }
        try
        {
          YFS_INVENTORY_MAIN_STRUCT      oInv;
          oInv = new YFS_INVENTORY_MAIN_STRUCT();
          
          oInv.bAvailabilityReadOnlyMode = true;
          oInv.oItem = (YFS_Item)YFS_Item.newInstance(oEnv);
          
          // 1 is the element node type
          if(rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"GetATP")) {
            YFCException ex = new YFCException("YFS10013");
            ex.setAttribute("Expected Root Node ","GetATP" );
            ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
            ex.setAttribute("YFSXMLAPI", "processGetATP");
            throw ex;
          }
          
          setInvFromElement(oInv,(YFCElement)rootNode);
          // Any value outside 0 to 2 falls back to 0; for example 3 or -1 become 0.
          oInv.iPeriodicalLength = 0;
          oInv.iPeriodicalLength = ((YFCElement)rootNode).getIntAttribute("PeriodicalLength");        
      	  if ( oInv.iPeriodicalLength < 0 || oInv.iPeriodicalLength >  2 ) {		
	        oInv.iPeriodicalLength = 0;
	      } 
          	
          oInv.dRequiredQty = ((YFCElement)rootNode).getDoubleAttribute("RequiredQty");
          oInv.sCalculateProjectedOnhandQty = ((YFCElement)rootNode).getAttribute("CalculateProjectedOnhandQty");
          // Anything other than an exact "Y", including "y" or a void value, becomes "N".
          if ( oInv.sCalculateProjectedOnhandQty == null ||
                    !YFCCommon.equals(oInv.sCalculateProjectedOnhandQty ,"Y") ) {
              oInv.sCalculateProjectedOnhandQty = "N";
              }
          
	      
          cat.beginTimer("AvailabilityManager.getATP");
          // The JVM cache is used only when this property is true; it defaults to false.
          boolean bgetATPUseJVMCache = YFCConfigurator.getInstance().getBooleanProperty("yfs.getatp.usejvmcache", false);
          if(bgetATPUseJVMCache) {
			cat.verbose("Using JVM level cache for getATP API:  yfs.getatp.usejvmcache : " + bgetATPUseJVMCache);			
            //GetAtp use JVM level caching feature. 
			oInv.bForGetATP = true;
		  }
          if(cat.isVerboseEnabled()) {
	         cat.verbose("Parameters :" + oInv.sItemId + ":" +
	                     oInv.sProductClass + ":" +
	                     oInv.sUOM + ":" +
	                     String.valueOf(oInv.iPeriodicalLength) + ":" +
	                     oInv.tRequiredShipDate);
	      } 
          INVFactory.getInstance().getAvailabilityManager(oEnv,oInv.sOrganizationCode).getATP(oEnv,oInv);
          // This timer is not closed in the finally block, so a failing getATP leaves it open.
          cat.endTimer("AvailabilityManager.getATP");
          createOutGetATPXMLBuf(oEnv, oInv, outDoc);
        }
        finally
        {
          cat.endTimer("processGetATP");
        }
    }
    
    /**
     * Returns current inventory for various segments
     * @param oEnv
     * @param inDoc
     * @param rootNode
     * @param outDoc
     */
  private void processGetCurrentInventory ( YFSContext  oEnv, 
                                             YFCDocument   inDoc,
                                             YFCNode       rootNode,
                                             YFCDocument    outDoc) {
        cat.beginTimer("processGetCurrentInventory");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(inDoc)+":"+YFCLogUtil.toString(rootNode)+":"+YFCLogUtil.toString(outDoc));        
        }
        try{
            YFS_INVENTORY_MAIN_STRUCT  oInv;
            List  colShipNodeSupplyDemand;
            
            oInv = new YFS_INVENTORY_MAIN_STRUCT();
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = (YFS_Item)YFS_Item.newInstance(oEnv);
            
            // 1 is the element node type
            if(rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"getCurrentInventory")) {
              YFCException ex = new YFCException("YFS10013");
              ex.setAttribute("Expected Root Node ","getCurrentInventory" );
              ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
              ex.setAttribute("YFSXMLAPI", "processgetCurrentInventory");
              throw ex;
            }
            
            
            setInvFromElement(oInv,(YFCElement)rootNode);
            // The ship node supply and demand list is returned separately and passed on to the
            // output builder rather than kept on the structure.
            colShipNodeSupplyDemand = INVFactory.getInstance().getAvailabilityManager(oEnv,oInv.getInvItemOrg()).getCurrentInventory(oEnv,oInv);
            
            createOutGetCurrentInventoryXML(oEnv, oInv, colShipNodeSupplyDemand, outDoc);
         } finally {
            cat.endTimer("processGetCurrentInventory");
         }
  }
    
  public void processGetReservation ( YFSContext  oEnv, 
                           YFCNode       rootNode,
                           YFCDocument    outDoc) {
        
        cat.beginTimer("processGetReservation");        
        if(cat.isVerboseEnabled()) {
          cat.verbose("Parameters:"+YFCLogUtil.toString(rootNode)+":"+YFCLogUtil.toString(outDoc));        
        }
        try{
            // Filled by the reservation manager and then written into the output document.
            List InvReservationList = new ArrayList();
            YFS_INVENTORY_MAIN_STRUCT      oInv;
            oInv = new YFS_INVENTORY_MAIN_STRUCT();
    
            oInv.bAvailabilityReadOnlyMode = true;
            oInv.oItem = (YFS_Item)YFS_Item.newInstance(oEnv);
    
            // 1 is the element node type
            if(rootNode.getNodeType() != 1 || !YFCUtils.equals(rootNode.getNodeName(),"getReservation")) {
              YFCException ex = new YFCException("YFS10013");
              ex.setAttribute("Expected Root Node ","getReservation" );
              ex.setAttribute(" Actually received Node ", rootNode.getNodeName());
              ex.setAttribute("YFSXMLAPI", "processGetReservation");
              throw ex;
            }
    
            setInvFromElement(oInv,(YFCElement)rootNode);
            INVFactory.getInstance().getReservationManager(oEnv,oInv.getInvItemOrg()).getReservation(oEnv,oInv,InvReservationList);
            // The root element is passed on as well as the structure, so the output can draw on
            // input attributes.
            createOutGetReservationXMLBuf(oEnv, oInv, outDoc, InvReservationList,(YFCElement)rootNode);
        }
        finally
        {
            cat.endTimer("processGetReservation");
        }
  }
   
}

/*
 * Creates, changes or deletes a resource pool and its child records from an XML element whose root
 * must be ResourcePool. The child records are regions serviced, serviced items, effective date
 * ranges with per-slot day-of-week capacities, service skills and secondary units of measure.
 * create and change validate the input and rewrite it in place, turning the ResourceCalendar and
 * RegionSchema child elements into CalendarKey and RegionSchemaKey attributes. change also loads
 * the stored pool and can first delete child collections flagged with Reset. Both then hand off to
 * processResourcePool, which defaults slot UOMs, reads the XML onto the pool, validates, may raise
 * a capacity-change event, writes recursively and returns template-shaped output. The static
 * logger and UOMHelper are shared by every instance and call.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbclasses.YFS_CalendarDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Region_SchemaDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Dow_CapctyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_RegionDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Std_Capacity_PeriodDBHome;
import com.pelmevel.shared.dbi.YFS_Calendar;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Region;
import com.pelmevel.shared.dbi.YFS_Region_Schema;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Dow_Capcty;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Item;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Region;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Secondary_Uom;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Service_Skill;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Std_Capacity_Period;
import com.pelmevel.shared.dbi.YFS_Service_Skill;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.ycm.YCMErrorCodes;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycm.YCMItemFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ycp.util.YCPUtils;
import com.pelmevel.util.YFCUOMUtils;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.ycp.uom.UOMHelper;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTime;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSEventManager;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class INVManageResourcePool implements INVErrorCodes, INVLiterals, INVConstants, YCMErrorCodes {

  // Private constants
  private static YFCLogCategory cat = YFCLogCategory.instance( INVManageResourcePool.class );

  /**
   * One shared helper maps a unit of measure to its UOM type; validateAdditionalCapacityLimits
   * uses it for every additional limit and every secondary UOM check.
   */
  private static UOMHelper oUomHelper = new UOMHelper();

  // public methods
  public static void main( String args[] ) throws Exception {
    YFSContext oEnv = null;
    oEnv = new YCPContext( "aa", "aa" );
    // load the input doc
    YFCDocument doc = null;
    File x = new File( "c:/columbia/Inventory/XMLs/YFS_createResourcePool_input.xml" );
    FileReader xml = new FileReader( x );

    doc = YFCDocument.parse( xml );
    INVManageResourcePool xx = new INVManageResourcePool();
    String process = args[0];
    YFCDocument outDoc = null;
    // Both checks run independently; only an exact "create" or "change" in args[0] triggers an API
    // call.
    if ( YFCUtils.equals( process, "create" ) ) {
      outDoc = xx.create( oEnv, doc );
    }
    if ( YFCUtils.equals( process, "change" ) ) {
      outDoc = xx.change( oEnv, doc );
    }

    if ( outDoc != null ) {
      System.out.println( "OUTPUT-" + outDoc.getDocumentElement() );
    } else {
      System.out.println( "OUTPUT- null" );
    }
    // Neither create nor change calls commit, so the harness commits the context itself after
    // printing.
    oEnv.commit();
  }

  public INVManageResourcePool() {
    cat.debug( "YFSCreateResourcePool()" );

  }

  /**
   * Runs validateInputXML, the stricter check that change skips. Calendar and region schema
   * resolution must come before processResourcePool, because readXML expects the key attributes
   * those steps write. The result is null when the input marks the pool for deletion.
   */
  public YFCDocument create( YFSContext oEnv, YFCDocument inDoc ) throws YFCException {
    String apiName = "createResourcePool";
    YFCElement rootNode = inDoc.getDocumentElement();
    validateInputXML( oEnv, rootNode );
    validateCalendar( oEnv, rootNode );
    validateRegionSchema( oEnv, rootNode );

    // An empty pool object; readXML inside processResourcePool fills it from rootNode.
    YFS_Res_Pool oResPool = YFS_Res_Pool.newInstance( oEnv );

    return processResourcePool( oEnv, oResPool, apiName, rootNode );

  }// end create()

  /**
   * Only the root element name is checked here, not the ItemGroupCode/ProviderOrganizationCode
   * rule that create applies. The existing pool is loaded by the key attributes on rootNode; if
   * none matches, INV10014 is thrown with the API name.
   */
  public YFCDocument change( YFSContext oEnv, YFCDocument inDoc ) throws YFCException {
    String apiName = "changeResourcePool";
    YFCElement rootNode = inDoc.getDocumentElement();
    validateRootNodeOfInputXML( oEnv, rootNode );
    validateCalendar( oEnv, rootNode );
    validateRegionSchema( oEnv, rootNode );

    YFS_Res_Pool oResPool = YFS_Res_PoolDBHome.getInstance().selectWithKey( oEnv, rootNode );
    if ( oResPool == null ) {
      throw new YFCException( "INV10014", apiName );
    }

    // Each Reset flag deletes the stored child rows before the input is read. The children in the
    // input then replace the stored set instead of being merged into it.
    if ( regionsServicedResetAll( rootNode ) ) {
      deleteRegionServiced( oEnv, oResPool );
    }

    if ( servicedItemsResetAll( rootNode ) ) {
      deleteServicedItems( oEnv, oResPool );
    }
    if ( effectiveDateRangesResetAll( rootNode ) ) {
      deleteEffectiveDateRanges( oEnv, oResPool );
    }

    return processResourcePool( oEnv, oResPool, apiName, rootNode );

  }

  /**
   * Lists every standard capacity period row of this pool, with no row limit (Integer.MAX_VALUE),
   * and deletes each one. A period's day-of-week capacity rows are deleted first, then the period
   * itself, so no slot row is left pointing at a removed period.
   */
  private void deleteEffectiveDateRanges( YFSContext oEnv, YFS_Res_Pool oResPool ) {
    PLTQueryBuilder qBldr = new PLTQueryBuilder( YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance() );
    qBldr.appendString( "RESOURCE_POOL_KEY", "=", oResPool.getResource_Pool_Key() );
    List lResPoolStdCap = YFS_Res_Pool_Std_Capacity_PeriodDBHome.getInstance().listWithWhere( oEnv, qBldr, Integer.MAX_VALUE );

    cat.debug( "deleteEffectiveDateRanges:whereClause:" + qBldr.getReadableWhereClause() );

    cat.debug( "lResPoolItem.size:" + lResPoolStdCap.size() );
    Iterator i = lResPoolStdCap.iterator();
    while ( i.hasNext() ) {
      YFS_Res_Pool_Std_Capacity_Period oResPoolStdCap = (YFS_Res_Pool_Std_Capacity_Period) i.next();
      deleteResPoolDowCapacity( oEnv, oResPoolStdCap );
      oResPoolStdCap.delete();
    }// end of while

  }

  /**
   * Deletes every day-of-week capacity row whose RES_POOL_STD_CAPCTY_PERD_KEY matches the given
   * period. It is called only from deleteEffectiveDateRanges, before the period row is deleted.
   */
  private void deleteResPoolDowCapacity( YFSContext oEnv, YFS_Res_Pool_Std_Capacity_Period oResPoolStdCap ) {

    PLTQueryBuilder qBldr = new PLTQueryBuilder( YFS_Res_Pool_Dow_CapctyDBHome.getInstance() );
    qBldr.appendString( "RES_POOL_STD_CAPCTY_PERD_KEY", "=", oResPoolStdCap
        .getRes_Pool_Std_Capacity_Period_Key() );

    cat.debug( "deleteResPoolDowCapacity:whereClause:" + qBldr.getReadableWhereClause() );

    List lResPoolDowCap = YFS_Res_Pool_Dow_CapctyDBHome.getInstance().listWithWhere( oEnv, qBldr, Integer.MAX_VALUE );
    cat.debug( "lResPoolDowCap.size:" + lResPoolDowCap.size() );
    Iterator i = lResPoolDowCap.iterator();
    while ( i.hasNext() ) {
      YFS_Res_Pool_Dow_Capcty oResPoolDowCap = (YFS_Res_Pool_Dow_Capcty) i.next();
      oResPoolDowCap.delete();
    }// end of while

  }

  /**
   * Deletes every serviced item row that has this pool's RESOURCE_POOL_KEY. An empty result list
   * deletes nothing.
   */
  private void deleteServicedItems( YFSContext oEnv, YFS_Res_Pool oResPool ) {

    PLTQueryBuilder qBldr = new PLTQueryBuilder( YFS_Res_Pool_ItemDBHome.getInstance() );
    qBldr.appendString( "RESOURCE_POOL_KEY", "=", oResPool.getResource_Pool_Key() );
    List lResPoolItem = YFS_Res_Pool_ItemDBHome.getInstance().listWithWhere( oEnv, qBldr, Integer.MAX_VALUE );

    cat.debug( "lResPoolItem.size:" + lResPoolItem.size() );
    Iterator i = lResPoolItem.iterator();
    while ( i.hasNext() ) {
      YFS_Res_Pool_Item oResPoolItem = (YFS_Res_Pool_Item) i.next();
      cat.debug( "deleteServicedItems:whereClause:" + qBldr.getReadableWhereClause() );
      oResPoolItem.delete();
    }// end of while

  }

  /**
   * Deletes every region-serviced row that has this pool's RESOURCE_POOL_KEY; it runs only when
   * RegionsServiced carries Reset.
   */
  private void deleteRegionServiced( YFSContext oEnv, YFS_Res_Pool oResPool ) {

    PLTQueryBuilder qBldr = new PLTQueryBuilder( YFS_Res_Pool_RegionDBHome.getInstance() );
    qBldr.appendString( "RESOURCE_POOL_KEY", "=", oResPool.getResource_Pool_Key() );
    List lResPoolRegion = YFS_Res_Pool_RegionDBHome.getInstance().listWithWhere( oEnv, qBldr, Integer.MAX_VALUE );

    Iterator i = lResPoolRegion.iterator();
    while ( i.hasNext() ) {
      YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region) i.next();

      cat.debug( "deleteRegionServiced:whereClause:" + qBldr.getReadableWhereClause() );
      oResPoolRegion.delete();
    }// end of while
  }// end of deleteRegionServiced

  /**
   * Shared by create and change. It defaults slot UOMs in the XML, reads the XML onto the pool,
   * then either deletes recursively or validates, optionally raises an event and writes. It
   * returns null for a delete, otherwise the pool rendered through the API's output template.
   */
  public YFCDocument processResourcePool( YFSContext oEnv, YFS_Res_Pool oResPool, String apiName,
      YFCElement rootNode ) {
    cat.beginTimer( "processResourcePool" );
    try {

      // Runs before readXML so that the CapacityUnitOfMeasure attributes it fills into the XML are
      // read into the slot records. The check uses the pool's action as it stands before the input
      // is read.
      if ( !YFCCommon.equals( oResPool.getDBAction(), "Delete" ) ) {
        populateDOWCapacityUnitOfMeasure(oEnv, oResPool, rootNode);
      }
      // Set before readXML and cleared again after the output is built; in between, it decides
      // whether the output carries TransactInWorkDay="Y".
      oResPool.transactInWorkDay( rootNode.getBooleanAttribute( "TransactInWorkDay" ) );
      // The return value of readXML is passed to validateAdditionalCapacityLimits as the old pool,
      // where existing secondary UOMs are looked up.
      YFS_Res_Pool oResPoolBeforeReadXML = oResPool.readXML( rootNode );
      // A Delete action coming from the input removes the pool with its children and returns
      // immediately. No validation, event or output document is produced.
      if ( YFCCommon.equals( oResPool.getDBAction(), "Delete" ) ) {
        oResPool.deleteRecursive();
        return null;
      }
      // Validation order: general pool checks, then additional capacity limits against the input
      // XML, then slot UOMs. The first failure throws and stops the call before anything is
      // written.
      validateResourcePool( oEnv, oResPool );
      validateAdditionalCapacityLimits(oEnv, oResPool,oResPoolBeforeReadXML, rootNode);
      
       validateDOWCapacityUOM(oEnv,oResPool); 
      
      // Raise event when capacity limit by day of week is changed
      YFSEventManager oEventManager = new YFSEventManager();
      // The slot scan runs only when the CAPACITY_CHANGE/ON_CAPACITY_ADJUSTMENT event is
      // configured as required. The event is raised at most once per call: on the first slot with
      // any changed regular or supplemental weekday capacity.
      if( oEventManager.isRaiseEventReqd(oEnv, "CAPACITY_CHANGE", "ON_CAPACITY_ADJUSTMENT") )
    	{
    	  boolean capacityChanged = false;
    	  if(oResPool.getEffectiveDateRangeList() != null)
    	  {
    		  for(Iterator i = oResPool.getEffectiveDateRangeList().iterator();i.hasNext();)
    		  {
    			  YFS_Res_Pool_Std_Capacity_Period oPeriod = (YFS_Res_Pool_Std_Capacity_Period)i.next();
    			  if(oPeriod.getCapacityPerSlotList() != null)
    			  {
    				  for(Iterator i2 = oPeriod.getCapacityPerSlotList().iterator();i2.hasNext();)
    				  {
    					  YFS_Res_Pool_Dow_Capcty oDowCapcty = (YFS_Res_Pool_Dow_Capcty)i2.next();
    					  // Any one of the fourteen regular or supplemental day capacities having
    					  // changed is enough to trigger the event.
    					  if (oDowCapcty.hasAttributeChanged("","SundayCapacity") ||
    							  oDowCapcty.hasAttributeChanged("","SaturdayCapacity") ||
    							  oDowCapcty.hasAttributeChanged("","MondayCapacity") ||
    							  oDowCapcty.hasAttributeChanged("","TuesdayCapacity") ||
    							  oDowCapcty.hasAttributeChanged("","WednesdayCapacity") ||  
    							  oDowCapcty.hasAttributeChanged("","ThursdayCapacity") ||  
    							  oDowCapcty.hasAttributeChanged("","FridayCapacity") ||  
                  oDowCapcty.hasAttributeChanged("","SundaySupplementalCapacity") ||
                  oDowCapcty.hasAttributeChanged("","SaturdaySupplementalCapacity") ||
                  oDowCapcty.hasAttributeChanged("","MondaySupplementalCapacity") ||
                  oDowCapcty.hasAttributeChanged("","TuesdaySupplementalCapacity") ||
                  oDowCapcty.hasAttributeChanged("","WednesdaySupplementalCapacity") ||  
                  oDowCapcty.hasAttributeChanged("","ThursdaySupplementalCapacity") ||  
                  oDowCapcty.hasAttributeChanged("","FridaySupplementalCapacity"))
    					  {
    						  YFCDataBuf oKeyDataBuf = getResPoolKeyDataBuf(oEnv, oResPool);
    						  raiseOnCapacityAdjustment(oEnv, oKeyDataBuf, rootNode);
    						  capacityChanged = true;
    						  break;
    					  }
    				  }// End of for loop
    				  // Leaves the outer loop over date ranges once the inner loop has raised the
    				  // event.
    				  if(capacityChanged)
    		        	break;
    			  }
    		  } // End of for loop 
    	  }  // End of if(oResPool.getEffectiveDateRangeList() != null)
      }

      // Runs only after all validation and any event, so a failure in those steps leaves the pool
      // unwritten by this method.
      cat.verbose( "#####Recursively updating YFS_RES_POOL" );

      // Recursively updates YFS_RES_POOL and all its child records
      oResPool.updateRecursive();
      YFCDocument outDoc = YFCDocument.createDocument();
      YFCElement oTemplate = null;
      // getAPITemplate throws YFS10379 if the API has no template, so the pool has already been
      // written when that error occurs.
      oTemplate = getAPITemplate( oEnv, apiName );
      YFCElement oRPElement = oResPool.getXML( outDoc, oTemplate );
      outDoc.appendChild( oRPElement );
      if ( oResPool.transactInWorkDay() ) {
        oRPElement.setAttribute( "TransactInWorkDay", "Y" );
      }
      // Cleared so that any later use of this same pool object starts with the flag off.
      oResPool.transactInWorkDay( false );

      return outDoc;
    } finally {
      cat.endTimer( "processResourcePool" );
    }
  }

  /**
   * Checks only slot lists that are already loaded, so unloaded periods are not fetched just for
   * this check. Each slot's UOM must be a valid UOM (else YFS10397) and one the pool is limited by
   * (else INV80_013). The first bad slot throws, with its times and the pool identifiers in the
   * error.
   */
  private void validateDOWCapacityUOM(YFSContext oEnv, YFS_Res_Pool oResPool) {
	  YFCUOMUtils oUOMUtils = new YFCUOMUtils();
	 
			  if (oResPool.isEffectiveDateRangeListLoaded() && oResPool.getEffectiveDateRangeList() != null) {
				  for(Iterator i = oResPool.getEffectiveDateRangeList().iterator();i.hasNext();){
					  YFS_Res_Pool_Std_Capacity_Period oPeriod = (YFS_Res_Pool_Std_Capacity_Period)i.next();
					  if(oPeriod.isCapacityPerSlotListLoaded() && oPeriod.getCapacityPerSlotList() != null){
						  for(Iterator i2 = oPeriod.getCapacityPerSlotList().iterator();i2.hasNext();){
							  YFS_Res_Pool_Dow_Capcty oDowCapcty = (YFS_Res_Pool_Dow_Capcty)i2.next();
							  if(!oUOMUtils.isValidUOM(oEnv, oDowCapcty.getUom()))
							   {
								  YFCException yex = new YFCException("YFS10397");
								  yex.setAttribute("StartTime", oDowCapcty.getStart_Time().toString());
								  yex.setAttribute("EndTime", oDowCapcty.getEnd_Time().toString());
								  yex.setAttribute("CapacityUnitOfMeasure", oDowCapcty.getUom());
								  yex.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
								  yex.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
								  yex.setAttribute("Node", oResPool.getNode_Key());                      
								  yex.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
								  throw yex;
							   } else if(!(oResPool.isLimitedByDimension(oDowCapcty.getUom()))){
								   YFCException yex = new YFCException("INV80_013");
									yex.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
									yex.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
									yex.setAttribute("Node", oResPool.getNode_Key());                      
									yex.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
									
									yex.setAttribute("StartTime", oDowCapcty.getStart_Time().toString());
									yex.setAttribute("EndTime", oDowCapcty.getEnd_Time().toString());
									yex.setAttribute("CapacityUnitOfMeasure", oDowCapcty.getUom());
									throw yex;
							   }
						  }
					  }
				  }
		  }
	  
	  
  }// end of validateDOWCapacityUOM

  /**
   * The three Reset helpers return false when their child element is absent; otherwise they return
   * that element's Reset boolean attribute. change decides which child collections to purge from
   * them.
   */
  private boolean regionsServicedResetAll( YFCElement rootNode ) {
    if ( rootNode.getChildElement( "RegionsServiced" ) == null ) {
      return false;
    }
    return rootNode.getChildElement( "RegionsServiced" ).getBooleanAttribute( "Reset" );
  }
  private boolean effectiveDateRangesResetAll( YFCElement rootNode ) {
    if ( rootNode.getChildElement( "EffectiveDateRanges" ) == null ) {
      return false;
    }
    return rootNode.getChildElement( "EffectiveDateRanges" ).getBooleanAttribute( "Reset" );
  }

  private boolean servicedItemsResetAll( YFCElement rootNode ) {
    if ( rootNode.getChildElement( "ServicedItems" ) == null ) {
      return false;
    }
    return rootNode.getChildElement( "ServicedItems" ).getBooleanAttribute( "Reset" );
  }

  /**
   * Fetches the API's output template by name; getXML in processResourcePool uses it to decide
   * what the returned pool element contains.
   */
  private YFCElement getAPITemplate( YFSContext oEnv, String sAPIName ) {
    YFCDocument template = null;
    template = YCPTemplateManager.getInstance().getAPITemplate( oEnv, sAPIName, null, null );
    if ( template == null ) {
      throw new YFCException( "YFS10379", sAPIName );
    }

    return template.getDocumentElement();

  }// getAPITemplate()

  /**
   * Runs the pool-level checks in a fixed order: capacity organization, date ranges with their
   * shifts, regions, skills, serviced items, capacity UOM, slot-based regions. Each throws on its
   * first failure, so later checks never see earlier errors.
   */
  private void validateResourcePool( YFSContext oEnv, YFS_Res_Pool oResPool ) throws YFCException {
    cat.beginTimer( "validateResourcePool" );
    try {

      validateCapacityOrg( oEnv, oResPool );
      validateEffectiveDate( oEnv, oResPool );

      validateRegion( oEnv, oResPool );
      validateServiceSkills( oEnv, oResPool );
      validateServicedItems( oEnv, oResPool );
      validateCapacityUom( oEnv, oResPool );
      validateServicedRegionBySlot(oEnv, oResPool);
    } finally {
      cat.endTimer( "validateResourcePool" );
    }
  }// end validateResourcePool

 
  /**
   * The capacity organization code must match an organization primary key; otherwise INV10013 is
   * thrown with the code.
   */
  private void validateCapacityOrg( YFSContext oEnv, YFS_Res_Pool oResPool ) throws YFCException {
    String sCapOrgCode = oResPool.getCapacity_Organization_Code();
    YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK( oEnv, sCapOrgCode );
    if ( oOrg == null ) {
      YFCException ye = new YFCException( "INV10013", sCapOrgCode );
      throw ye;
    }
  }// end validateCapcityOrg
  /**
   * Ranges are refused outright when capacity is kept at resource level and the purpose is
   * SERVICE. Otherwise each range needs both dates, with start strictly before end: equal dates
   * fail because gte is true. Each valid range then has its shifts checked.
   */
  private void validateEffectiveDate( YFSContext oEnv, YFS_Res_Pool oResPool ) throws YFCException {

    List lEffectivedateRange = oResPool.getEffectiveDateRangeList();

    if(oResPool.isCapacityMaintainAtResourceLevel() && (lEffectivedateRange.size() > 0) && YFCCommon.equals(oResPool.getPurpose(), "SERVICE")){
    	YFCException oEx = new YFCException( "INV71_2" );
    	oEx.setAttribute("CapacityMaintainAtResourceLevel", oResPool.getCap_Maintain_At_Resource_Level());
    	throw oEx;
    }

    Iterator i = lEffectivedateRange.iterator();
    while ( i.hasNext() ) {
      YFS_Res_Pool_Std_Capacity_Period oRpsc = (YFS_Res_Pool_Std_Capacity_Period) i.next();
      YDate dEsd = oRpsc.getEffective_Start_Date();
      YDate dEed = oRpsc.getEffective_End_Date();
      if ( YFCCommon.isVoid( dEsd ) || YFCCommon.isVoid( dEed ) || dEsd.gte( dEed ) ) {
        YFCException ye = new YFCException( "INV10010" );
        // A null date is reported as an empty string so the error can always be built.
        ye.setAttribute( "EffectiveStartDate", ( dEsd != null ) ? dEsd.getString() : "" );
        ye.setAttribute( "EffectiveEndDate", ( dEed != null ) ? dEed.getString() : "" );
        throw ye;
      }
      validateShifts( oEnv, oRpsc );

    }// end of while
  }// end of validateEffectiveDateRange

  /**
   * Only newly added slots need both a start and an end time; stored slots are skipped, so editing
   * them here never triggers INV10011.
   */
  private void validateShifts( YFSContext oEnv, YFS_Res_Pool_Std_Capacity_Period oRpsc )
      throws YFCException {
    List lEffectivedateRange = oRpsc.getCapacityPerSlotList();
    Iterator i = lEffectivedateRange.iterator();
    while ( i.hasNext() ) {
      YFS_Res_Pool_Dow_Capcty oRpdc = (YFS_Res_Pool_Dow_Capcty) i.next();
      if ( oRpdc.isNewRecord() ) {
        YTime oSst = oRpdc.getStart_Time();
        YTime oSet = oRpdc.getEnd_Time();
        if ( oSst == null || oSet == null ) {
          YFCException ye = new YFCException( "INV10011" );
          ye.setAttribute( "StartTime", ( oSst != null ) ? oSst.getString() : "" );
          ye.setAttribute( "EndTime", ( oSet != null ) ? oSet.getString() : "" );
          throw ye;
        }

      }// end of if
    }// end of while

  }// end of validateShifts

  /**
   * Each linked skill needs a non-void Service_Skill_Id (else INV10008) and must resolve to a
   * service skill record (else YCM0062_55SP2, which includes the organization code).
   */
  private void validateServiceSkills( YFSContext oEnv, YFS_Res_Pool oResPool ) throws YFCException {
    List lServiceSkills = oResPool.getServiceSkillList();
    YFS_Res_Pool_Service_Skill oResPoolSkill = null;
    Iterator i = lServiceSkills.iterator();
    while ( i.hasNext() ) {
      oResPoolSkill = (YFS_Res_Pool_Service_Skill) i.next();
      if ( YFCCommon.isVoid( oResPoolSkill.getService_Skill_Id() ) ) {
        YFCException ex = new YFCException( "INV10008" );
        ex.setAttribute( "ServiceSkillId", oResPoolSkill.getService_Skill_Id() );
        throw ex;
      }
      YFS_Service_Skill oSkill = oResPoolSkill.getService_Skill();
      if ( oSkill == null ) {
        YFCException ex = new YFCException( "YCM0062_55SP2" );
        ex.setAttribute( "ServiceSkillId", oResPoolSkill.getService_Skill_Id() );
        ex.setAttribute( "OrganizationCode", oResPoolSkill.getOrganization_Code() );
        throw ex;
      }
    }// end of while
  }// end of validateServiceSKills

  /**
   * Every region serviced must resolve to a region (else INV10002), and all must share the schema
   * key of the first one. For example, regions A and B in schema S1 followed by C in S2 fail at C
   * with INV10015. An empty list passes.
   */
  private void validateRegion( YFSContext oEnv, YFS_Res_Pool oResPool ) throws YFCException {
    boolean bFirstTime = true;
    String sRegionSchemaKey = null;
    List lRegionsServiced = oResPool.getRegionServicedList();
    Iterator i = lRegionsServiced.iterator();
    while ( i.hasNext() ) {
      YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region) i.next();
      YFS_Region oRegion = oResPoolRegion.getRegion();
      if ( oRegion == null ) {
        YFCException ye = new YFCException( "INV10002", "RegionKey" );
        throw ye;
      }
      if ( bFirstTime ) {
        bFirstTime = false;
        sRegionSchemaKey = oRegion.getRegion_Schema_Key();
      }// END of if
      else if ( !YFCUtils.equals( sRegionSchemaKey, oRegion.getRegion_Schema_Key() ) ) {
        cat.debug( sRegionSchemaKey + "!=" + oRegion.getRegion_Schema_Key() );
        YFCException ye = new YFCException( "INV10015" );
        ye.setAttribute( "SchemaKay", sRegionSchemaKey );
        ye.setAttribute( "SchemaKey2", oRegion.getRegion_Schema_Key() );
        throw ye;
      }// END of else
      // Writes the resolved region back onto the link record.
      oResPoolRegion.setRegion( oRegion );
    }// END while

  }// end of validateRegion

  /**
   * Looks the capacity organization up again to get its catalog organization. Each newly added
   * item is resolved in that catalog with the pool's capacity UOM, and INV10007 reports all four
   * lookup values on failure. Stored items are not rechecked.
   */
  private void validateServicedItems( YFSContext oEnv, YFS_Res_Pool oResPool ) throws YFCException {

    String sCapOrgCode = oResPool.getCapacity_Organization_Code();
    YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance().selectWithPK( oEnv, sCapOrgCode );
    if ( oOrg == null ) {
      YFCException ye = new YFCException( "INV10013", sCapOrgCode );
      throw ye;
    }
    String sCatOrgCode = oOrg.getCatalog_Organization_Code();
    String sUOM = oResPool.getCapacity_Uom();
    YCMItemFactory oItemMgr = YCMFactory.getInstance().getItemFactory();
    List lServicedItems = oResPool.getServicedItemList();
    cat.debug( "lServicedItems.size()" + lServicedItems.size() );
    Iterator i = lServicedItems.iterator();
    while ( i.hasNext() ) {
      YFS_Res_Pool_Item oResPoolItem = (YFS_Res_Pool_Item) i.next();
      if ( oResPoolItem.isNewRecord() ) {
        String sItemId = oResPoolItem.getItem_Id();

        YFS_Item oItem = oItemMgr.getItemDetails( oEnv, sCatOrgCode, sItemId, "", sUOM );
        if ( oItem == null ) {
          YFCException ye = new YFCException( "INV10007" );
          ye.setAttribute( "CatalogOrganizationCode", sCatOrgCode );
          ye.setAttribute( "CapacityOrganizationCode", sCapOrgCode );
          ye.setAttribute( "ItemID", sItemId );
          ye.setAttribute( "CapacityUnitOfMeasure", sUOM );
          throw ye;
        }
      }// end of if
    }// end of while

  }// end of validateServicedItems

  /**
   * Applies only when capacity is kept at resource level. The capacity UOM must then be non-void
   * and present in the item UOM master under type TIME for the pool's item group and capacity
   * organization; otherwise INV71_4 is thrown.
   */
  private void validateCapacityUom( YFSContext oEnv, YFS_Res_Pool oResPool){
	if(oResPool.isCapacityMaintainAtResourceLevel() && ((YFCCommon.isVoid(oResPool.getCapacity_Uom()) ||
		(YFSRuleManager.getItemUOMMaster(oEnv, oResPool.getCapacity_Uom(), 
			oResPool.getItem_Group_Code(), "TIME",
			oResPool.getCapacity_Organization_Code()) == null)))){

			YFCException oEx = new YFCException( "INV71_4" );
			oEx.setAttribute("CapacityMaintainAtResourceLevel", oResPool.getCap_Maintain_At_Resource_Level());
			oEx.setAttribute("CapacityUnitOfMeasure", oResPool.getCapacity_Uom());
			throw oEx;
		}
  }

  /**
   * Edits the input XML before readXML. The default is the pool's current capacity UOM, falling
   * back to the root CapacityUnitOfMeasure attribute. If both are void, nothing changes. Every
   * CapacityPerSlot child whose CapacityUnitOfMeasure is missing or blank receives that default;
   * explicit values are kept.
   */
  private void populateDOWCapacityUnitOfMeasure( YFSContext oCtx, YFS_Res_Pool oResPool,
	      YFCElement rootElem ) {
	  	cat.beginTimer( "populateCapacityUnitOfMeasure" );
	    try {
	    	
	    	String sCapacityUom = oResPool.getCapacity_Uom();
	    	if(YFCObject.isVoid(sCapacityUom))
	    		sCapacityUom = rootElem.getAttribute("CapacityUnitOfMeasure");
	    	
	    	if(YFCObject.isVoid(sCapacityUom))
	    		return;
	    	
	    	YFCElement eEffectiveDateRangesElem = rootElem.getChildElement("EffectiveDateRanges");
	    	if(eEffectiveDateRangesElem == null) 
	    		return;
	    	YFCElement eEffectiveDateRangeElem;
	    	YFCElement eCapacitiesPerSlotElem;
	    	YFCElement eCapacityPerSlotElem;
	    	// Every child of EffectiveDateRanges is visited whatever its element name; a range
	    	// with no CapacitiesPerSlot child is skipped.
	    	for(Iterator children = (Iterator)eEffectiveDateRangesElem.getChildren();children.hasNext();){
	    		eEffectiveDateRangeElem = (YFCElement)children.next();
	    		eCapacitiesPerSlotElem = eEffectiveDateRangeElem.getChildElement("CapacitiesPerSlot"); 
	    		if(eCapacitiesPerSlotElem == null) 
	    			continue;
	    		for(Iterator children1 = (Iterator)eCapacitiesPerSlotElem.getChildren();children1.hasNext();){
	    			eCapacityPerSlotElem = (YFCElement)children1.next();
			    	if(!eCapacityPerSlotElem.hasAttribute("CapacityUnitOfMeasure") || 
			    			YFCObject.isVoid(eCapacityPerSlotElem.getAttribute("CapacityUnitOfMeasure"))){
			    		eCapacityPerSlotElem.setAttribute("CapacityUnitOfMeasure", sCapacityUom);

			    		cat.verbose("#####eCapacityPerSlotElem after setting: " + eCapacityPerSlotElem.toString());
			    	}
	    		}
	    	}
	    } finally {
	      cat.endTimer( "populateCapacityUnitOfMeasure" );
	    }
  }
  //This method enforces various business validation related to capacity limit by lesser capacity 
  //dimensions on a resource aka Additional resource capacity limit feature.
  private void validateAdditionalCapacityLimits( YFSContext oCtx, YFS_Res_Pool oResPool, YFS_Res_Pool oOldResPool,
      YFCElement rootElem ) {
    // Limits given in the input must fit the pool. Each must be non-blank, a valid UOM and of type
    // WEIGHT or VOLUME. For a stored pool, its UOM must also equal any non-blank UOM the old pool
    // maps it to. Separately, no two secondary UOMs on the pool may share a UOM type.
    cat.beginTimer( "validateAdditionalCapacityLimits" );
    try {
    	
    	cat.verbose("rootElem: " + rootElem.toString());
    	cat.verbose("#####IsCapMaintainedAtResourceLevel?>" + oResPool.isCapacityMaintainAtResourceLevel());
    	// Any AdditionalCapacityLimitList element is rejected when capacity is kept at resource
    	// level, even before its entries are examined.
    	if(oResPool.isCapacityMaintainAtResourceLevel() && !YFCObject.isVoid(rootElem.getChildElement("AdditionalCapacityLimitList"))){
    		YFCException oEx = new YFCException("INV80_009");
      		oEx.setAttribute("CapacityMaintainAtResourceLevel", oResPool.getCap_Maintain_At_Resource_Level());
      		oEx.setAttribute("CapacityUnitOfMeasure", oResPool.getCapacity_Uom());
      		oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
      		oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
      		oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
      		throw oEx;
    	}

    	YFCElement eAddnlCapLimits = rootElem.getChildElement("AdditionalCapacityLimitList");
    	if(eAddnlCapLimits!=null){
	    	YFCElement eAddnlCapLimit;
	    	for(Iterator children = (Iterator)eAddnlCapLimits.getChildren();children.hasNext();){
	    		eAddnlCapLimit = (YFCElement)children.next();
	    		String sCapacityUom = eAddnlCapLimit.getAttribute("CapacityUnitOfMeasure");
	    		if(YFCObject.isVoid(sCapacityUom)){
		      		YFCException oEx = new YFCException( "INV80_010" );
		      		oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
		      		oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
		      		oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
		      		throw oEx;
	    		}
	    		else if(!(new YFCUOMUtils().isValidUOM(oCtx, sCapacityUom))){
		      		YFCException oEx = new YFCException( "YFS10397" );
		      		oEx.setAttribute("CapacityUnitOfMeasure", sCapacityUom);
		      		oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
		      		oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
		      		oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
		      		throw oEx;
	    		}
	    		else{
	    			String sUomType = oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUom);
	    			cat.verbose("sUomType: " + sUomType);
	    			if(!(YFCObject.equals(sUomType, "WEIGHT") || YFCObject.equals(sUomType, "VOLUME"))){
			      		YFCException oEx = new YFCException( "INV80_011" );
			      		oEx.setAttribute("UomType", sUomType);
			      		oEx.setAttribute("CapacityUnitOfMeasure", sCapacityUom);
			      		oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
			      		oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
			      		oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
			      		throw oEx;
	    			}
	    			else if(!oResPool.isNewRecord()){
	    				String sResPoolUom = oOldResPool.getResPoolUOMForUOM(sCapacityUom);
	    				cat.verbose("sResPoolUom|sCapacityUom:" + sResPoolUom + "|" + sCapacityUom);
	    				if(!YFCObject.isVoid(sResPoolUom) && !YFCObject.equals(sResPoolUom, sCapacityUom)){
					      	YFCException oEx = new YFCException( "INV80_026" );
					      	oEx.setAttribute("CapacityUnitOfMeasure", sCapacityUom);
					      	oEx.setAttribute("UomType", oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUom));
					      	oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
					      	oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
					      	oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
					      	throw oEx;
	    				}
	    			}
	    		}
	    	}
    	}

    	YFS_Res_Pool_Secondary_Uom oSecUom;
    	// HashSet.add returns false for a type already present. So if two secondary UOMs map to
    	// the same type, for example two weight units, the second one throws INV80_012.
    	Set colUomTypes = new HashSet();
    	cat.verbose("#####SecUomList has: " + oResPool.getSecondaryUomList().toString());
    	for(Iterator iter = oResPool.getSecondaryUomList().iterator();iter.hasNext();){
    		oSecUom = (YFS_Res_Pool_Secondary_Uom)iter.next();
    		String sCapacityUom = oSecUom.getUom();
    		cat.verbose("#####HashSet contains: " + colUomTypes.toString());
    		cat.verbose("####CapacityUom||UomType are: " + sCapacityUom + "||" +oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUom));
    		if(!colUomTypes.add(oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUom))){
	      		YFCException oEx = new YFCException( "INV80_012" );
	      		oEx.setAttribute("CapacityUnitOfMeasure", sCapacityUom);
	      		oEx.setAttribute("UomType", oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUom));
	      		oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
	      		oEx.setAttribute("ResourcePoolDescription", oResPool.getResource_Pool_Description());
	      		oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
	      		throw oEx;
    		}
    	}
    	
    } finally {
      cat.endTimer( "validateAdditionalCapacityLimits" );
    }	
  }
  /**
   * When AssocRegionBySlot is "Y", each region needs both times (INV73_001). A region that is not
   * being deleted must not reuse a key from the deleted time-slotted regions (INV73_005). A key
   * seen again must repeat its first priority (INV73_006). Otherwise a region may carry no times
   * at all (INV73_002).
   */
  private void validateServicedRegionBySlot(YFSContext oEnv, YFS_Res_Pool oResPool) {
	
	//get unique region set from deleted region list
	Set colDeletedRegionsSet = getUniqueRegionsSetFromDeletedList(oEnv, oResPool);
	
	// Region key to its first-seen priority, stored as a decimal string. For example, R at
	// priority 1 records "1"; a later R at priority 2 parses 1, compares it with 2 and throws.
	Map mPriorityMap = new HashMap();
	
	List lRegionsServiced = oResPool.getRegionServicedList();
	Iterator i = lRegionsServiced.iterator();
	while ( i.hasNext() ) {
	  YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region) i.next();
	  if(YFCCommon.equals(oResPool.getAssoc_Region_By_Slot(), "Y")){
		if(YFCCommon.isVoid(oResPoolRegion.getStart_Time()) || YFCCommon.isVoid(oResPoolRegion.getEnd_Time())){
	      YFCException oEx = new YFCException( "INV73_001" );
	      oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
		  oEx.setAttribute("Node", oResPool.getNode_Key());
		  oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
	      oEx.setAttribute("AssociateRegionBySlot", oResPool.getAssoc_Region_By_Slot());
	      oEx.setAttribute("RegionKey", oResPoolRegion.getRegion_Key());
	      oEx.setAttribute("StartTime", (oResPoolRegion.getStart_Time()!= null) ? oResPoolRegion.getStart_Time().getString() : "");
	      oEx.setAttribute("EndTime", (oResPoolRegion.getEnd_Time()!= null) ? oResPoolRegion.getEnd_Time().getString() : "");
	      throw oEx;
		}
		else if(!YFCCommon.equals(oResPoolRegion.getDBAction(), "Delete") && 
			       colDeletedRegionsSet.contains(oResPoolRegion.getRegion_Key())){
		      YFCException oEx = new YFCException( "INV73_005" );
		      oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
			  oEx.setAttribute("Node", oResPool.getNode_Key());
			  oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
		      oEx.setAttribute("AssociateRegionBySlot", oResPool.getAssoc_Region_By_Slot());
		      oEx.setAttribute("RegionKey", oResPoolRegion.getRegion_Key());
		      throw oEx;
		}
		else if(mPriorityMap.containsKey(oResPoolRegion.getRegion_Key())){
		      long lMapPriority = Long.parseLong((String)mPriorityMap.get(oResPoolRegion.getRegion_Key()));
		      if(lMapPriority != oResPoolRegion.getPriority()){
			      YFCException oEx = new YFCException( "INV73_006" );
			      oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
				  oEx.setAttribute("Node", oResPool.getNode_Key());
				  oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
			      oEx.setAttribute("AssociateRegionBySlot", oResPool.getAssoc_Region_By_Slot());
			      oEx.setAttribute("RegionKey", oResPoolRegion.getRegion_Key());
				  throw oEx;
		      }
		}
		else{
			mPriorityMap.put(oResPoolRegion.getRegion_Key(), Long.toString(oResPoolRegion.getPriority()));
			continue;
		}
	  }
      else if(!(YFCCommon.isVoid(oResPoolRegion.getStart_Time()) &&  YFCCommon.isVoid(oResPoolRegion.getEnd_Time()))){
		      YFCException oEx = new YFCException( "INV73_002" );
		      oEx.setAttribute("ResourcePoolId", oResPool.getResource_Pool_Id());
			  oEx.setAttribute("Node", oResPool.getNode_Key());
			  oEx.setAttribute("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
		      oEx.setAttribute("AssociateRegionBySlot", oResPool.getAssoc_Region_By_Slot());
		      oEx.setAttribute("RegionKey", oResPoolRegion.getRegion_Key());
		      oEx.setAttribute("StartTime", (oResPoolRegion.getStart_Time()!= null) ? oResPoolRegion.getStart_Time().getString() : "");
		      oEx.setAttribute("EndTime", (oResPoolRegion.getEnd_Time()!= null) ? oResPoolRegion.getEnd_Time().getString() : "");
		      throw oEx;		  
      }
	}// end of while	
  }
  
  /**
   * Collects the keys of deleted regions that have the Delete action and both a start and an end
   * time. Deleted regions without times never block a remaining region.
   */
  private Set getUniqueRegionsSetFromDeletedList(YFSContext oEnv, YFS_Res_Pool oResPool) {
	  Set colDeletedRegionSet = new HashSet();
	  for(Iterator i = oResPool.getDeletedRegionServicedList().iterator();i.hasNext();) {
		  YFS_Res_Pool_Region oResPoolRegion = (YFS_Res_Pool_Region) i.next();
		  if(YFCCommon.equals("Delete", oResPoolRegion.getDBAction()) &&
				      !(YFCCommon.isVoid(oResPoolRegion.getStart_Time()) || YFCCommon.isVoid(oResPoolRegion.getEnd_Time()))){
			  colDeletedRegionSet.add(oResPoolRegion.getRegion_Key());
		  }
	  }
	  return colDeletedRegionSet;
  }
  
  /**
   * Used only by create: checks the root name, then refuses ItemGroupCode "PS" combined with a
   * non-void ProviderOrganizationCode (INV10030).
   */
  private void validateInputXML( YFSContext oEnv, YFCElement rootNode ) throws YFCException {
    validateRootNodeOfInputXML( oEnv, rootNode );
    
    if(YFCCommon.equals(rootNode.getAttribute("ItemGroupCode"), "PS") && 
    		!YFCCommon.isVoid(rootNode.getAttribute("ProviderOrganizationCode"))){
        YFCException ex = new YFCException( "INV10030" );
        ex.setAttribute("ProviderOrganizationCode", rootNode.getAttribute("ProviderOrganizationCode"));
        throw ex;
    }
  }

  /**
   * The root element must be named ResourcePool; otherwise INV10003 reports the actual name.
   */
  private void validateRootNodeOfInputXML( YFSContext oEnv, YFCElement rootNode )
      throws YFCException {
    String rootElementName = rootNode.getNodeName();
    if ( !YFCUtils.equals( rootElementName, "ResourcePool" ) ) {
      YFCException ye = new YFCException( "INV10003", rootElementName );
      throw ye;
    }
  }

  /*
   * Resolves the passed calendar to its key; fails if the passed calendar doesn't exist.
   */
  private void validateCalendar( YFSContext oEnv, YFCElement rootNode ) throws YFCException {
    // A missing or void ResourceCalendar leaves the input untouched. A resolved calendar replaces
    // the element with a CalendarKey attribute, so readXML sees only the key.
    YFCElement eCalendar = rootNode.getChildElement( "ResourceCalendar" );
    if ( YFCElement.isVoid( eCalendar ) ) {
      cat.debug( "Calender element is blank" );
      return;
    }// end of if
    // select calendar by its key attributes
    YFS_Calendar yc = YFS_CalendarDBHome.getInstance().selectWithKey( oEnv, eCalendar );
    if ( yc == null ) {
      YFCException ye = new YFCException( "INV10001" );
      ye.setAttribute( "ResourceCalendar", eCalendar.toString() );
      throw ye;
    }// end of if
    rootNode.removeChild( eCalendar );
    rootNode.setAttribute( "CalendarKey", yc.getCalendar_Key() );
  }// end of validateCalendar

  /**
   * A given RegionSchemaKey must exist (else INV10015). Without a key, a RegionSchemaName is
   * resolved under the capacity organization, or under "DEFAULT" when that is blank; INV80_050 if
   * none is found. When the element is present, it is always replaced by a RegionSchemaKey
   * attribute.
   */
  private void validateRegionSchema( YFSContext oEnv, YFCElement rootNode ) throws YFCException {
    YFCElement eRegionSchema = rootNode.getChildElement( "RegionSchema" );
    if ( YFCElement.isVoid( eRegionSchema ) ) {
      return;
    }// end of if
    String sRegionSchemaKey = eRegionSchema.getAttribute( "RegionSchemaKey" );
    if ( !YFCCommon.isVoid( sRegionSchemaKey ) ) {
      YFS_Region_Schema oObj = YFS_Region_SchemaDBHome.getInstance().selectWithPK( oEnv,
          sRegionSchemaKey );
      if ( oObj == null ) {
        YFCException ye = new YFCException( "INV10015" );
        ye.setAttribute( "RegionSchemaKey", sRegionSchemaKey );
        throw ye;
      }
    } else {
      // Fetch the Region schema key based on the incoming Region Schema Name.
      String sRegionSchemaName = eRegionSchema.getAttribute( "RegionSchemaName" );
      if ( !YFCCommon.isVoid( sRegionSchemaName ) ) {
        // Fetch the Capacity organization code
        String sOrgCode = rootNode.getAttribute( "CapacityOrganizationCode" );
        if ( YFCCommon.isVoid( sOrgCode ) ) {
          sOrgCode = "DEFAULT";

        }
        sRegionSchemaKey = YFSRuleManager.getRegionSchemaKey( oEnv, sOrgCode, sRegionSchemaName );
        if ( YFCCommon.isVoid( sRegionSchemaKey ) ) {
          YFCException ex = new YFCException( "INV80_050" );
          ex.setAttribute( "RegionSchemaName", sRegionSchemaName );
          throw ex;
        }
      }// end of if

    }

    // Reached also when neither key nor name was given; then the void key read from the element is
    // what gets set.
    rootNode.removeChild( eRegionSchema );
    rootNode.setAttribute( "RegionSchemaKey", sRegionSchemaKey );

  }// end of validateRegionSchema

  /**
   * Builds the event key data from the pool's identifiers. EnterpriseCode takes the capacity
   * organization code, the same value as CapacityOrganizationCode.
   */
  private YFCDataBuf getResPoolKeyDataBuf(YFSContext oEnv, YFS_Res_Pool oResPool) {
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("ResourcePoolKey", oResPool.getResource_Pool_Key());
		oDataBuf.append("ResourcePoolId", oResPool.getResource_Pool_Id());
		oDataBuf.append("Node", oResPool.getNode_Key());
		oDataBuf.append("CapacityOrganizationCode", oResPool.getCapacity_Organization_Code());
		oDataBuf.append("ItemGroupCode", oResPool.getItem_Group_Code());
		oDataBuf.append("ProviderOrganizationCode", oResPool.getProvider_Organization_Code());
		oDataBuf.append("EnterpriseCode", oResPool.getCapacity_Organization_Code());
		return oDataBuf;
	  }
  /**
   * Raises CAPACITY_CHANGE/ON_CAPACITY_ADJUSTMENT with the key data and a new document built from
   * the input root element; processResourcePool calls it only after checking that the event is
   * required.
   */
  private void raiseOnCapacityAdjustment(YFSContext oEnv,
			YFCDataBuf oKeyDataBuf, YFCElement rootNode) {

		YFSEventManager oEventManager = new YFSEventManager();
		cat.debug("########## Raising ON_CAPACITY_ADJUSTMENT Event.............");
		oEventManager.raiseEvent(
				oEnv,
				oKeyDataBuf,
				YCPUtils.getNewDocumentFor(rootNode),
				"CAPACITY_CHANGE",
				"ON_CAPACITY_ADJUSTMENT",
				null);
	  }

}// end of class

/*
 * Exposes inventory, distribution, costing, resource-pool, serial-number and monitor-rule
 * operations as entry points that each take an environment and an XML request. Each entry point
 * wraps the incoming DOM in a YFCDocument and narrows the environment to a YFSContext through
 * getContext. It then hands the work either to a dedicated business class or to the generic entity
 * API, which is driven by an operation name and an output template. String overloads parse their
 * XML, call the Document overload of the same name and serialize what it returns, so both forms
 * share one code path. Most methods open a named timer on the single static log category, and log
 * their parameters first when verbose logging is on. The only shared state is that static logger
 * and one constant.
 */
package com.pelmevel.inv.api;

import com.pelmevel.inv.business.INVDataFilter;
import com.pelmevel.inv.business.YFSXMLAPI;
import com.pelmevel.inv.business.inventory.INVInventoryAuditSummary;
import com.pelmevel.inv.business.inventory.INVInventoryNodeControlManagerImpl;
import com.pelmevel.inv.business.inventory.INVManageInventoryMismatch;
import com.pelmevel.inv.business.inventory.YFSDemandDetails;
import com.pelmevel.inv.business.inventory.YFSDemandSummary;
import com.pelmevel.inv.business.inventory.YFSGetLotList;
import com.pelmevel.inv.business.inventory.YFSInventoryAudit;
import com.pelmevel.inv.business.inventory.YFSInventoryCost;
import com.pelmevel.inv.business.inventory.YFSInventoryItemList;
import com.pelmevel.inv.business.inventory.YFSInventoryMismatch;
import com.pelmevel.inv.business.inventory.YFSInventorySnapshot;
import com.pelmevel.inv.business.inventory.YFSInventorySupplyManager;
import com.pelmevel.inv.business.inventory.YFSInventoryUpdateImpl;
import com.pelmevel.inv.business.inventory.YFSProcessAvailabilitySnapshot;
import com.pelmevel.inv.business.inventory.YFSShipNodeInventory;
import com.pelmevel.inv.business.inventory.YFSSyncInventoryDemand;
import com.pelmevel.inv.business.inventory.costing.YFSGetInventoryCost;
import com.pelmevel.inv.business.inventory.costing.YFSLoadInventoryNodeCost;
import com.pelmevel.inv.business.inventory.costing.YFSManageCostFactorGroup;
import com.pelmevel.inv.business.inventory.costing.YFSUpdateInventoryCost;
import com.pelmevel.inv.business.resourcepool.INVGetResourcePoolCapacity;
import com.pelmevel.inv.business.resourcepool.INVGetResourcePoolConsumptionDetailsList;
import com.pelmevel.inv.business.resourcepool.INVGetResourcePoolDetails;
import com.pelmevel.inv.business.resourcepool.INVGetResourcePoolList;
import com.pelmevel.inv.business.resourcepool.INVGetServiceResourceCapacity;
import com.pelmevel.inv.business.resourcepool.INVManageCapacityReservation;
import com.pelmevel.inv.business.resourcepool.INVManageResourcePool;
import com.pelmevel.inv.business.resourcepool.INVManageServiceResource;
import com.pelmevel.inv.business.resourcepool.INVManageServiceResourceAssignments;
import com.pelmevel.inv.business.resourcepool.INVOverrideResourcePoolCapacity;
import com.pelmevel.inv.business.serial.INVSerialSequenceManager;
import com.pelmevel.inv.business.serial.YFSGlobalSerialManager;
import com.pelmevel.inv.customdb.YFS_Inventory_ActivityImpl;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;

/**
 * Implementing the literal, constant and error-code interfaces brings their constants into scope
 * here without qualification. The class holds no instance fields, so concurrent callers on one
 * instance touch only the static logger.
 */
public class INVApiImpl implements INVLiterals, INVConstants, INVErrorCodes
{
/**
 * Passed as the buffer-type argument by each of the three getInventoryMismatch overloads that call
 * YFSInventoryMismatch. Changing it changes that argument for all three at once.
 */
private static final int EBUFTYPE = 0;
	/**
	 * One static category shared by every timed method in the class. A timer opened with
	 * beginTimer under some name is closed by endTimer under that same name in the matching
	 * finally block.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(INVApiImpl.class.getName());
	/**
	 * Parses the XML string and delegates to the Document overload. The result is discarded
	 * because that overload returns null anyway.
	 */
	public void adjustInventory(YFSEnvironment env, String inXML)
	{
		// The "-main" suffix keeps this outer timer apart from the "adjustInventory" timer that
		// the Document overload starts inside it, so the two measurements nest instead of
		// colliding.
		cat.beginTimer("adjustInventory-main");
		try {
            if (YFCLogManager.verboseEnabled)
            	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+inXML);
			
				// Parsing happens inside the try, so if building the document fails, the finally
				// block still runs to close the outer timer.
				adjustInventory(env, YFCDocument.getDocumentFor(inXML).getDocument());
		
		}
		finally
		{
			if(YFCLogUtil.isTimerEnabled())
				cat.endTimer("adjustInventory-main");
		}
	}
	
	/**
	 * Adjusts stock through the YFSInventoryUpdateImpl singleton and always returns null, so
	 * callers receive no output document even on success.
	 */
	public Document adjustInventory(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("adjustInventory");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
				// getContext yields null when env is not a YFSContext, and that null is handed to
				// the update engine as is.
				YFSInventoryUpdateImpl.getInstance().adjustInventory(getContext(env), YFCDocument.getDocumentFor(inDoc));
			
			return null;
		}
		finally
		{
			cat.endTimer("adjustInventory");
		}
	}
	
	/**
	 * String form of cancelReservation: it parses the request, runs the Document overload and
	 * serializes the resulting DOM back into a string for the caller.
	 */
	public String cancelReservation(YFSEnvironment env, String inXML)
	{
		cat.beginTimer("cancelReservation-main");
		try {
            if (YFCLogManager.verboseEnabled)
            	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+inXML);
			
				Document outDoc = cancelReservation(env, YFCDocument.getDocumentFor(inXML).getDocument());
				return YFCDocument.getDocumentFor(outDoc).getString();
		
		}
		finally
		{
			if(YFCLogUtil.isTimerEnabled())
				cat.endTimer("cancelReservation-main");
		}
	}
	
	/**
	 * Cancels a reservation through YFSXMLAPI and returns the document that the call writes into.
	 */
	public Document cancelReservation(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("cancelReservation");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			// The output document exists before the API call so the callee can write into it, and
			// it carries the context locale for the values written there.
			YFCDocument outDoc = YFCDocument.createDocument();
			// Requires env to be a YFSContext, because getContext returns null otherwise and the
			// locale lookup is made on the returned object.
			outDoc.setLocale(getContext(env).getYFCLocale());
			// A separate error document is created and passed to the call. This method neither
			// reads nor returns it, so only outDoc goes back to the caller.
			YFCDocument errDoc = YFCDocument.createDocument();
			YFSXMLAPI oXMLAPI = new YFSXMLAPI();
			oXMLAPI.cancelReservation(getContext(env), YFCDocument.getDocumentFor(inDoc), outDoc, errDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("cancelReservation");
		}
	}
	
	/**
	 * String wrapper around the Document form of checkAvailability. It follows the same parse,
	 * delegate and serialize sequence as the other "-main" wrappers.
	 */
	public String checkAvailability(YFSEnvironment env, String inXML)
	{
		cat.beginTimer("checkAvailability-main");
		try {
            if (YFCLogManager.verboseEnabled)
            	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+inXML);
			
				Document outDoc = checkAvailability(env, YFCDocument.getDocumentFor(inXML).getDocument());
				return YFCDocument.getDocumentFor(outDoc).getString();
		
		}
		finally
		{
			if(YFCLogUtil.isTimerEnabled())
				cat.endTimer("checkAvailability-main");
		}
	}
	
	/**
	 * Availability check through a fresh YFSXMLAPI instance. It uses the same four-argument
	 * pattern as cancelReservation: request, locale-bearing output document and a separate error
	 * document.
	 */
	public Document checkAvailability(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("checkAvailability");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			// As in cancelReservation, the locale is set on the empty output document before the
			// call populates it.
			YFCDocument outDoc = YFCDocument.createDocument();
			outDoc.setLocale(getContext(env).getYFCLocale());
			YFCDocument errDoc = YFCDocument.createDocument();
			YFSXMLAPI oXMLAPI = new YFSXMLAPI();
			oXMLAPI.checkAvailability(getContext(env), YFCDocument.getDocumentFor(inDoc), outDoc, errDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("checkAvailability");
		}
	}
	
	/**
	 * Creates an item/ship-node record by invoking the "createItemShipNode" entity operation with
	 * the caller's document. No template is set and the invoke result is dropped, so the method
	 * returns null.
	 */
	public Document createDistribution(YFSEnvironment env, Document inDoc) 
	{
		cat.beginTimer("createDistribution");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			// The entity API performs the insert. Any failure it raises propagates to the caller
			// after the finally block closes the timer.
			YCPEntityApi.getInstance().invoke(ctx,"createItemShipNode",inpDoc);
		}
		finally
		{
			cat.endTimer("createDistribution");
		}
		return null;
	}
	
	/**
	 * Deletes through the "deleteItemShipNode" entity operation. As with createDistribution, the
	 * output is ignored and null is returned.
	 */
	public Document deleteDistribution(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("deleteDistribution");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YCPEntityApi.getInstance().invoke(ctx,"deleteItemShipNode",inpDoc);
		}
		finally
		{
			cat.endTimer("deleteDistribution");
		}
		return null;
	}
	
	/**
	 * String wrapper for getATP: it parses, delegates to the Document overload and serializes the
	 * returned DOM.
	 */
	public String getATP(YFSEnvironment env, String inXML)
	{
		cat.beginTimer("getATP-main");
		try {
            if (YFCLogManager.verboseEnabled)
            	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+inXML);
			
				Document outDoc = getATP(env, YFCDocument.getDocumentFor(inXML).getDocument());
				return YFCDocument.getDocumentFor(outDoc).getString();
		
		}
		finally
		{
			if(YFCLogUtil.isTimerEnabled())
				cat.endTimer("getATP-main");
		}
	}
	
	/**
	 * Computes available-to-promise through YFSXMLAPI. Unlike the reservation calls, it passes no
	 * error document, only the request and the output document.
	 */
	public Document getATP(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("getATP");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			// The empty output document receives the context locale before getATP fills it.
			YFCDocument outDoc = YFCDocument.createDocument();
			outDoc.setLocale(getContext(env).getYFCLocale());
			YFSXMLAPI oXMLAPI = new YFSXMLAPI();
			oXMLAPI.getATP(getContext(env), YFCDocument.getDocumentFor(inDoc), outDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getATP");
		}
	}
	
	/**
	 * Builds a new YFSDemandDetails for each call and maps a null result to a null return.
	 */
	public Document getDemandDetailsList(YFSEnvironment env,Document inXMLDoc)
	{
		cat.beginTimer("APIImpl:getDemandDetailsList");
		YFCDocument outXMLDoc = null;
		try {						
			YFSDemandDetails obj = new YFSDemandDetails();
			// The result is stored outside the try so it can be unwrapped after the timer is
			// closed; the conversion below is therefore not included in the timing.
			outXMLDoc = obj.getDemandDetailsList(getContext(env), YFCDocument.getDocumentFor(inXMLDoc));
		}
		finally{
			cat.endTimer("APIImpl:getDemandDetailsList");
		}
		// Guards against a null result, so an empty lookup returns null instead of failing on
		// getDocument.
		if(outXMLDoc==null)
			return null;
		else
			return outXMLDoc.getDocument();
	}

	
	/**
	 * Same shape as getDemandDetailsList, but getDemandSummary is called statically on
	 * YFSDemandSummary, so no instance is built.
	 */
	public Document getDemandSummary(YFSEnvironment env,Document inXMLDoc)
	{
		cat.beginTimer("APIImpl:getDemandSummary");
		YFCDocument outXMLDoc = null;
		try {
			outXMLDoc = YFSDemandSummary.getDemandSummary(getContext(env),YFCDocument.getDocumentFor(inXMLDoc));
		}
		finally{
			cat.endTimer("APIImpl:getDemandSummary");
		}
		if(outXMLDoc==null)
			return null;
		else
			return outXMLDoc.getDocument();
	}
	
	/**
	 * Reads one item/ship-node record through the entity API and fails with error code YFS10001
	 * when the lookup returns nothing.
	 */
	public Document getDistribution(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("getDistribution");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);			
			// Holds the serialized request for the error report. It stays at its initial value if
			// the wrapped document is null.
			String sInputDoc = "";			
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			if (inpDoc != null)
			{
				// The request is captured before the invoke, so the exception below reports the
				// input exactly as the caller sent it.
				sInputDoc = inpDoc.getString();
			}
			// The template must be registered under the API name "getDistribution" for operation
			// "getItemShipNode" before the invoke, because the output shape is taken from it.
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getDistribution", inpDoc, "getItemShipNode");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"getItemShipNode",inpDoc);						
			// A null result from the entity API becomes an exception carrying the input, not a
			// null return.
			if (outDoc == null)
			{
				YFCException ex = new YFCException("YFS10001");
				ex.setAttribute("Input XML", sInputDoc);
				throw ex;
			}
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getDistribution");
		}
	}
	
	/**
	 * String form of getDistributionSetup; it parses, delegates and serializes like the other
	 * string wrappers.
	 */
	public String getDistributionSetup(YFSEnvironment env, String inXML)
	{
		cat.beginTimer("getDistributionSetup-main");
		try {
            if (YFCLogManager.verboseEnabled)
            	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+inXML);
			
				Document outDoc = getDistributionSetup(env, YFCDocument.getDocumentFor(inXML).getDocument());
				return YFCDocument.getDocumentFor(outDoc).getString();
		
		}
		finally
		{
			if(YFCLogUtil.isTimerEnabled())
				cat.endTimer("getDistributionSetup-main");
		}
	}
	
	/**
	 * Reads distribution setup through YFSXMLAPI using the output-document and error-document
	 * pattern, and returns only the output.
	 */
	public Document getDistributionSetup(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("getDistributionSetup");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			// The output document is created and localized first because getDistributionSetup
			// writes its result into it instead of returning one.
			YFCDocument outDoc = YFCDocument.createDocument();
			outDoc.setLocale(getContext(env).getYFCLocale());
			YFCDocument errDoc = YFCDocument.createDocument();
			YFSXMLAPI oXMLAPI = new YFSXMLAPI();
			oXMLAPI.getDistributionSetup(getContext(env), YFCDocument.getDocumentFor(inDoc), outDoc, errDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getDistributionSetup");
		}
	}
	
	/**
	 * Fetches audit records through a new YFSInventoryAudit. The result is unwrapped after the
	 * timer closes, and there is no null guard, so the callee must return a document.
	 */
	public Document getInventoryAudit(YFSEnvironment env,Document inXMLDoc)
	{
		cat.beginTimer("APIImpl:getInventoryAudit");
		YFCDocument outXMLDoc = null;
		try {			
			YFSInventoryAudit oInvAudit = new YFSInventoryAudit();
			outXMLDoc = oInvAudit.getInventoryAudit(getContext(env),YFCDocument.getDocumentFor(inXMLDoc));
		}
		finally{
			cat.endTimer("APIImpl:getInventoryAudit");
		}
		return outXMLDoc.getDocument();
	}
	
	/**
	 * Lists inventory items through a new YFSInventoryItemList. Like getInventoryAudit, it needs a
	 * non-null result from the callee.
	 */
	public Document getInventoryItemList(YFSEnvironment env,Document inXMLDoc)
	{
		cat.beginTimer("APIImpl:getInventoryItemList");
		YFCDocument outXMLDoc = null;
		try {			
			YFSInventoryItemList oInvItemList = new YFSInventoryItemList();
			outXMLDoc = oInvItemList.getInventoryItemList(getContext(env),YFCDocument.getDocumentFor(inXMLDoc));
		}
		finally{
			cat.endTimer("APIImpl:getInventoryItemList");
		}
		return outXMLDoc.getDocument();
	}
	
	/**
	 * String-in, string-out mismatch check. The raw XML is passed straight to YFSInventoryMismatch
	 * without parsing, and its string result is returned as is.
	 */
	public String getInventoryMismatch(YFSEnvironment env, String inXMLBuf, boolean applyDifferences)
	{
		cat.beginTimer("getInventoryMismatch");
		try {
			
		    // Logs the applyDifferences flag alongside the request, so verbose logs show whether
		    // differences were applied.
		    if (YFCLogManager.verboseEnabled)
		        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+inXMLBuf+":"+applyDifferences);		    
			String outString = null;
			String outXML = null;
			boolean bAppDifferences = applyDifferences;
			// The mismatch engine takes the request as a string together with the buffer-type
			// constant and the flag; the returned string goes back unchanged.
			outXML = YFSInventoryMismatch.getInstance().getInventoryMismatch(getContext(env),inXMLBuf, EBUFTYPE, bAppDifferences);
		    return outXML ;
		}
		finally
		{
			if(YFCLogUtil.isTimerEnabled())
				cat.endTimer("getInventoryMismatch");
		}
	}
	
	
	/**
	 * Syncs demand through the YFSSyncInventoryDemand singleton after checking the request's root
	 * element name.
	 */
	public Document syncInventoryDemand(YFSEnvironment env, Document inXML)
	{
		cat.beginTimer("syncInventoryDemand");

		String rootname = null;
		
		try {
			YFCElement element = YFCDocument.getDocumentFor(inXML).getDocumentElement();
			
			// The root name must be exactly "SyncInventoryDemand". Any other root is rejected with
			// INV10003 before any sync work starts.
			rootname = element.getNodeName();
			if(!YFCUtils.equals(rootname,"SyncInventoryDemand")) {
				throw new YFCException("INV10003");
			}
			
			
			// The singleton receives the root element instead of the whole document. Its result is
			// unwrapped with no null check.
			YFCDocument outXML  = YFSSyncInventoryDemand.getInstance().syncInventoryDemand(getContext(env), element);
		
		return outXML.getDocument();
		}
		finally
		{
			cat.endTimer("syncInventoryDemand");
		}
		
	}

	/**
	 * Document form with an explicit applyDifferences flag. Because the mismatch engine only
	 * accepts strings, the request is serialized on the way in and the string result is parsed
	 * back into a DOM on the way out.
	 */
	public Document getInventoryMismatch(YFSEnvironment env, Document inXMLDoc, boolean applyDifferences)
	{
		cat.beginTimer("getInventoryMismatch");
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inXMLDoc)+":"+applyDifferences);
		YFCDocument.createDocument();
		try {
			String outXML = null;
			boolean bAppDifferences = applyDifferences;
			// The request document is turned into a string here. The same EBUFTYPE argument is
			// used as in the string overload, so both forms reach the engine in the same way.
			outXML = YFSInventoryMismatch.getInstance().getInventoryMismatch(getContext(env),YFCDocument.getDocumentFor(inXMLDoc).getString(),EBUFTYPE ,bAppDifferences);
			
		    return YFCDocument.getDocumentFor(outXML).getDocument() ;
		}
		finally
		{
			cat.endTimer("getInventoryMismatch");
		}
	}
	
	
	/**
	 * Variant that reads the applyDifferences flag from the request itself instead of taking it as
	 * a parameter.
	 */
	public Document getInventoryMismatch(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("getInventoryMismatch");
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try {
			
			// A request without a root element fails immediately with a YFCException that carries
			// no error code.
			YFCElement root = YFCDocument.getDocumentFor(inDoc).getDocumentElement();
			if(root==null)
				throw new YFCException();
			String sAppDifferences = root.getAttribute("ApplyDifferences");
			// The flag is mapped to a string that Boolean.valueOf understands. For example, "Y"
			// becomes "True" and gives true, and "N" becomes "False" and gives false.
			if(YFCCommon.equals(sAppDifferences,"Y"))
				sAppDifferences = "True";
			else if(YFCCommon.equals(sAppDifferences,"N"))
				sAppDifferences = "False";
			// Boolean.valueOf returns true only for "true" in any letter case. Values such as
			// "true" or "TRUE" therefore pass through unmapped and give true, while an absent
			// value or anything else, such as "yes", gives false.
			boolean bAppDifferences = Boolean.valueOf(sAppDifferences).booleanValue();

			// The flag travels with the serialized document into the engine, and the engine's
			// string result is parsed back into a DOM for the return.
			String outXML = YFSInventoryMismatch.getInstance().getInventoryMismatch(getContext(env),YFCDocument.getDocumentFor(inDoc).getString(),EBUFTYPE,bAppDifferences);
			return YFCDocument.getDocumentFor(outXML).getDocument();
		
		}
		finally
		{
			cat.endTimer("getInventoryMismatch");
		}
	}

	/**
	 * Takes the ship node as a plain string and returns the snapshot string exactly as the
	 * snapshot class produces it.
	 */
	public String getInventorySnapShot(YFSEnvironment env, String shipString)
	{
		cat.beginTimer("getInventorySnapShot");
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+shipString);
		try {
			String sShipNode = shipString;
			// This overload passes the node string together with a freshly built YFCElement with
			// null arguments, whereas the Document overload passes the request root instead.
			String outGIVSnapShot = YFSInventorySnapshot.getInventorySnapShot(getContext(env), sShipNode, new YFCElement(null,null));
			  
			return outGIVSnapShot;
		
		}
		finally
		{
			cat.endTimer("getInventorySnapShot");
		}
	}


 	/**
 	 * Lists item/ship-node records. It mirrors getDistribution but uses the "listItemShipNode"
 	 * operation and template.
 	 */
 	public Document getDistributionList(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("getDistributionList");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);			
			// Captured before the invoke so that the YFS10001 exception below can report the
			// original request.
			String sInputDoc = "";			
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			if (inpDoc != null)
			{
				sInputDoc = inpDoc.getString();
			}
			// The template is registered under "getDistributionList" so the list operation shapes
			// its output from it. It has to be set before the invoke.
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getDistributionList", inpDoc, "listItemShipNode");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listItemShipNode",inpDoc);						
			// An empty result, where the entity API returns null, is raised as YFS10001 with the
			// request attached and is never returned as null.
			if (outDoc == null)
			{
				YFCException ex = new YFCException("YFS10001");
				ex.setAttribute("Input XML", sInputDoc);
				throw ex;
			}
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getDistributionList");
		}
	}

	/**
	 * Document form of the snapshot call. It requires a root element and hands that element to
	 * YFSInventorySnapshot.
	 */
	public Document getInventorySnapShot(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("getInventorySnapShot");
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try {
			// A missing root element is rejected with a YFCException that has no error code,
			// before any snapshot work.
			YFCElement root = YFCDocument.getDocumentFor(inDoc).getDocumentElement();
			if(root==null)
				throw new YFCException();
			String sShipString = root.getAttribute("ShipNode");
			if (YFCUtils.isVoid(sShipString))
			{
				sShipString = root.getAttribute("ShipString");
			}
			
		   	root.getAttribute("OrganizationCode","");
			
			//  get GIV and convert from String to Document
			String outGIVSnapShot = YFSInventorySnapshot.getInventorySnapShot(getContext(env), root);
			// The snapshot is produced as a string and parsed here into a DOM for the caller.
			return YFCDocument.getDocumentFor(outGIVSnapShot).getDocument();
		
		}
		finally
		{
			cat.endTimer("getInventorySnapShot");
		}
	}
	
	/**
	 * Reads supply through a new YFSInventorySupplyManager. It unwraps the result with no null
	 * guard, so the manager must return a document.
	 */
	public Document getInventorySupply(YFSEnvironment env, Document inXMLDoc)
	{
		cat.beginTimer("APIImpl:getInventorySupply");
		YFCDocument outXMLDoc = null;
		try {			
			YFSInventorySupplyManager oInvSupply = new YFSInventorySupplyManager();
			outXMLDoc = oInvSupply.getInventorySupply(getContext(env),YFCDocument.getDocumentFor(inXMLDoc));
		}
		finally{
			cat.endTimer("APIImpl:getInventorySupply");
		}
		return outXMLDoc.getDocument();
	}
	
	/**
	 * Lists lots after checking that the request has a root element. A null result from
	 * YFSGetLotList becomes a null return.
	 */
	public Document getLotList(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("APIImpl:getLotList");
		try {
			YFCElement root = YFCDocument.getDocumentFor(inDoc).getDocumentElement();
			if(root==null)
				throw new YFCException();
			
			YFSGetLotList oGetLotList = new YFSGetLotList();
			YFCDocument outDoc = oGetLotList.getLotList(getContext(env),YFCDocument.getDocumentFor(inDoc));
			if(outDoc==null)
				return null;
			return outDoc.getDocument();
		}
		finally{
			cat.endTimer("APIImpl:getLotList");
		}
	}
	
	/**
	 * Pending cost adjustments are read through a new YFSInventoryCost. Its result is unwrapped
	 * directly, so a null from the callee cannot be returned.
	 */
	public Document getPendingAdjustments(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("getPendingAdjustments");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFCDocument outDoc = null;
			YFSInventoryCost oYFSInventoryCost = new YFSInventoryCost();
			outDoc = oYFSInventoryCost.getPendingAdjustments(getContext(env),YFCDocument.getDocumentFor(inDoc));
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getPendingAdjustments");
		}
	}
	
	/**
	 * String wrapper for getReservation; it parses the request, calls the Document overload and
	 * serializes the result.
	 */
	public String getReservation(YFSEnvironment env, String inXML)
	{
		cat.beginTimer("getReservation-main");
		try {
            if (YFCLogManager.verboseEnabled)
            	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+inXML);
			
				Document outDoc = getReservation(env, YFCDocument.getDocumentFor(inXML).getDocument());
				return YFCDocument.getDocumentFor(outDoc).getString();
		
		}
		finally
		{
			if(YFCLogUtil.isTimerEnabled())
				cat.endTimer("getReservation-main");
		}
	}
	
	/**
	 * Reads reservations through YFSXMLAPI into a locale-bearing output document. The
	 * three-argument call takes no error document.
	 */
	public Document getReservation(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("getReservation");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			// As with the other YFSXMLAPI calls, the caller creates the output document and the
			// API fills it.
			YFCDocument outDoc = YFCDocument.createDocument();
			outDoc.setLocale(getContext(env).getYFCLocale());
			YFCDocument.createDocument();
			YFSXMLAPI oXMLAPI = new YFSXMLAPI();
			oXMLAPI.getReservation(getContext(env), YFCDocument.getDocumentFor(inDoc), outDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getReservation");
		}
	}

	/**
	 * Looks up per-node inventory through a new YFSShipNodeInventory and unwraps the result inside
	 * the try, so the conversion is included in the timing.
	 */
	public Document getShipNodeInventory(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("APIImpl:getShipNodeInventory");
		YFCDocument outDoc = null;
		try {			
			YFSShipNodeInventory oShipNodeInv = new YFSShipNodeInventory();
			outDoc = oShipNodeInv.getShipNodeInventory(getContext(env), YFCDocument.getDocumentFor(inDoc));
			return outDoc.getDocument();
		}
		finally{
			cat.endTimer("APIImpl:getShipNodeInventory");
		}
	}
	
	/**
	 * Unlike the other YFSXMLAPI calls, getSupplyDetails returns its own document, and the locale
	 * is applied to that result afterwards.
	 */
	public Document getSupplyDetails(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("getSupplyDetails");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFCDocument outDoc = null;
			YFSXMLAPI oXMLAPI = new YFSXMLAPI();
			outDoc = oXMLAPI.getSupplyDetails(getContext(env), YFCDocument.getDocumentFor(inDoc));
			// The locale is set after the call, so it is applied to whatever the API returned,
			// which therefore must not be null.
			outDoc.setLocale(getContext(env).getYFCLocale());
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getSupplyDetails");
		}
	}
	
	/**
	 * Updates an item/ship-node record with the "modifyItemShipNode" entity operation. No template
	 * is set, and the method returns null.
	 */
	public Document modifyDistribution(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("modifyDistribution");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YCPEntityApi.getInstance().invoke(ctx,"modifyItemShipNode",inpDoc);
		}
		finally
		{
			cat.endTimer("modifyDistribution");
		}
		return null;
	}
	
	/**
	 * Changes receipt cost through a new YFSInventoryCost. The call's effect is its only result,
	 * and null is returned.
	 */
	public Document modifyReceiptCost(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("modifyReceiptCost");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFCDocument outDoc = null;
			YFSInventoryCost oYFSInventoryCost = new YFSInventoryCost();
			oYFSInventoryCost.modifyReceiptCost(getContext(env),YFCDocument.getDocumentFor(inDoc));
		}
		finally
		{
			cat.endTimer("modifyReceiptCost");
		}
		return null;
	}
	
	/**
	 * Posts pending cost adjustments through YFSInventoryCost, the same class that
	 * getPendingAdjustments reads them with, and returns null.
	 */
	public Document postPendingAdjustments(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("postPendingAdjustments");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFCDocument outDoc = null;
			YFSInventoryCost oYFSInventoryCost =  new YFSInventoryCost();
			oYFSInventoryCost.postPendingAdjustments(getContext(env),YFCDocument.getDocumentFor(inDoc));
		}
		finally
		{
			cat.endTimer("postPendingAdjustments");
		}
		return null;
	}
	
	/**
	 * String wrapper for reserveItemInventory; it parses, delegates and serializes.
	 */
	public String reserveItemInventory(YFSEnvironment env, String inXML)
	{
		cat.beginTimer("reserveItemInventory-main");
		try {
            if (YFCLogManager.verboseEnabled)
            	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+inXML);
			
				Document outDoc = reserveItemInventory(env, YFCDocument.getDocumentFor(inXML).getDocument());
				return YFCDocument.getDocumentFor(outDoc).getString();
		
		}
		finally
		{
			if(YFCLogUtil.isTimerEnabled())
				cat.endTimer("reserveItemInventory-main");
		}
	}
	
	/**
	 * Reserves item inventory through YFSXMLAPI with the output-document and error-document
	 * pattern, returning only the output document.
	 */
	public Document reserveItemInventory(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("reserveItemInventory");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			// The output document gets the context locale before the reservation is written into
			// it.
			YFCDocument outDoc = YFCDocument.createDocument();
			outDoc.setLocale(getContext(env).getYFCLocale());
			YFCDocument errDoc = YFCDocument.createDocument();
			YFSXMLAPI oXMLAPI = new YFSXMLAPI();
			oXMLAPI.reserveItemInventory(getContext(env), YFCDocument.getDocumentFor(inDoc), outDoc, errDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("reserveItemInventory");
		}
	}
	
	/**
	 * String entry for future-inventory updates. It returns nothing because the Document overload
	 * always returns null.
	 */
	public void updateFutureInventory(YFSEnvironment env, String inXML)
	{
		cat.beginTimer("updateFutureInventory-main");
		try {
            if (YFCLogManager.verboseEnabled)
            	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+inXML);
			
				updateFutureInventory(env, YFCDocument.getDocumentFor(inXML).getDocument());
		
		}
		finally
		{
			if(YFCLogUtil.isTimerEnabled())
				cat.endTimer("updateFutureInventory-main");
		}
	}
	/**
	 * Updates future inventory through the same YFSInventoryUpdateImpl singleton used by
	 * adjustInventory and transferInventoryOwnership, and returns null.
	 */
	public Document updateFutureInventory(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("updateFutureInventory");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
				YFSInventoryUpdateImpl.getInstance().updateFutureInventory(getContext(env), YFCDocument.getDocumentFor(inDoc));
			
			return null;
		}
		finally
		{
			cat.endTimer("updateFutureInventory");
		}
	}
	
	/**
	 * Lists supply types through the entity API. There is no timer or parameter logging here, and
	 * the result must be non-null because it is unwrapped directly.
	 */
	public Document getInventorySupplyTypeList(YFSEnvironment env, Document inDoc) 
	{
			YFSContext ctx = getContext(env);
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			// The template registered under "getInventorySupplyTypeList" decides which attributes
			// the "listInventorySupplyType" output carries. It must be set before the invoke.
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getInventorySupplyTypeList",inpDoc,"listInventorySupplyType");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listInventorySupplyType",inpDoc);
			return outDoc.getDocument();
	}
	
	/**
	 * Lists demand types through the entity API, with the same untimed template-then-invoke steps
	 * as getInventorySupplyTypeList.
	 */
	public Document getInventoryDemandTypeList(YFSEnvironment env, Document inDoc) 
	{
			YFSContext ctx = getContext(env);
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getInventoryDemandTypeList",inpDoc,"listInventoryDemandType");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listInventoryDemandType", inpDoc);
			return outDoc.getDocument();
	}
	
	/**
	 * Lists inventory considerations through the entity API with template
	 * "getInventoryConsiderationsList". Like the two methods above it, it is untimed.
	 */
	public Document getInventoryConsiderationsList(YFSEnvironment env, Document inDoc) 
	{
			YFSContext ctx = getContext(env);
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getInventoryConsiderationsList",inpDoc,"listInventoryConsiderations");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listInventoryConsiderations", inpDoc);
			return outDoc.getDocument();		
	}
	
	/**
	 * Lists distribution rules, but first checks any OwnerKey in the request against the
	 * organization cache.
	 */
	public Document getDistributionRuleList(YFSEnvironment env, Document inDoc) 
	{
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		//validating OwnerKey if it is specified
		YFCElement inElem = inpDoc.getDocumentElement();
		// The check runs only when OwnerKey is present. A request without one goes straight to the
		// template and the list call.
		String sOwnerKey = inElem.getAttribute("OwnerKey");
		if(!YFCObject.isVoid(sOwnerKey))
		{
			// The owner is resolved from the context's cache. A key with no matching organization
			// is rejected with INV80_036, and the offending OwnerKey is attached to the exception.
			YFS_Organization ownerOrg = YCPFactory.getCache(ctx).getOrganization(ctx, sOwnerKey);
			if(YFCObject.isVoid(ownerOrg))
			{
				//throw exception
				YFCException e = new YFCException("INV80_036");
				e.setAttribute("OwnerKey", sOwnerKey);
				throw e;
			}
		}
		YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getDistributionRuleList",inpDoc,"listDistributionRule");
		YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listDistributionRule", inpDoc);
		return outDoc.getDocument();		
	}
	
	/**
	 * Computes resource-pool capacity after running the request root through INVDataFilter.
	 */
	public Document	getResourcePoolCapacity(YFSEnvironment env, Document	inDoc)
	{
		cat.beginTimer("getResourcePoolCapacity");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		    YFCElement root = inpDoc.getDocumentElement();
			// A missing root element is rejected before the filter runs.
			if(root==null)
				throw new YFCException();			

			// addFilter may hand back a different element, so the reassigned root is used from
			// here on, and the capacity call receives that root's owning document.
			root = INVDataFilter.addFilter(ctx, root, "getResourcePoolCapacity");
			INVGetResourcePoolCapacity oResPoolCap = new INVGetResourcePoolCapacity();
			YFCDocument outDoc = oResPoolCap.getResourcePoolCapacity(ctx, root.getOwnerDocument());
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getResourcePoolCapacity");
		}
	}

	/**
	 * Lists resource pools after checking for a root element. The request is passed as the root's
	 * owning document, and a null result becomes a null return.
	 */
	public Document getResourcePoolList(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("APIImpl:getResourcePoolList");
		try {
			YFCElement root = YFCDocument.getDocumentFor(inDoc).getDocumentElement();
			if(root==null)
				throw new YFCException();
			
			INVGetResourcePoolList oGetResourcePoolList = new INVGetResourcePoolList();
			YFCDocument outDoc = oGetResourcePoolList.getResourcePoolList(getContext(env), root.getOwnerDocument());
			if(outDoc==null)
				return null;
			return outDoc.getDocument();
		}
		finally{
			cat.endTimer("APIImpl:getResourcePoolList");
		}
	}

	/**
	 * Creates a resource pool through INVManageResourcePool.create. A null result from the manager
	 * is returned as null.
	 */
	public Document	createResourcePool(YFSEnvironment env, Document	inDoc)
	{
		cat.beginTimer("createResourcePool");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		    INVManageResourcePool crp = new INVManageResourcePool();
		    YFCDocument outDoc =crp.create(ctx, inpDoc);
		    if(outDoc == null)
		    	return null;
		    return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("createResourcePool");
		}
	}

	/**
	 * Changes a resource pool through the change method of the same manager class that create
	 * uses, with the same null-to-null result handling.
	 */
	public Document	changeResourcePool(YFSEnvironment env, Document	inDoc)
	{
		cat.beginTimer("createResourcePool");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		    INVManageResourcePool crp = new INVManageResourcePool();
		    YFCDocument outDoc =crp.change(ctx, inpDoc);
		    if(outDoc == null)
		    	return null;
		    return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("createResourcePool");
		}
	}

	/**
	 * Reads resource-pool details through INVGetResourcePoolDetails. The result is dereferenced
	 * directly, so the callee must return a document.
	 */
	public Document	getResourcePoolDetails(YFSEnvironment env, Document	inDoc)
	{
		cat.beginTimer("getResourcePoolDetails");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		    INVGetResourcePoolDetails oGrp = new INVGetResourcePoolDetails();
		    YFCDocument outDoc = oGrp.getResourcePoolDetails(ctx, inpDoc);
		    
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getResourcePoolDetails");
		}
	}

	/**
	 * Overrides pool capacity by calling change on INVOverrideResourcePoolCapacity. The result
	 * must be non-null, because no guard comes before getDocument.
	 */
	public Document	overrideResourcePoolCapacity(YFSEnvironment env, Document	inDoc)
	{
		cat.beginTimer("overrideResourcePoolCapacity");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		    INVOverrideResourcePoolCapacity oOverrideResPoolCty = new INVOverrideResourcePoolCapacity();
		    YFCDocument outDoc = oOverrideResPoolCty.change(ctx, inpDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("overrideResourcePoolCapacity");
		}
	}

	

	/**
	 * Lists serial records through a new YFSGlobalSerialManager. A null result from the manager is
	 * returned as null.
	 */
	public Document getSerialList(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("getSerialList");
		  if (YFCLogManager.verboseEnabled)
		  cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try{
			getContext(env);		
			YFCDocument inpDoc=null;
			if (inDoc!=null)
				inpDoc = YFCDocument.getDocumentFor(inDoc);
			
				YFCDocument outDoc = new YFSGlobalSerialManager().getSerialList(getContext(env),YFCDocument.getDocumentFor(inDoc));
			    if(outDoc==null)
					return null;
				return outDoc.getDocument();
			
		}
		finally{
			cat.endTimer("getSerialList");
		}
		
	}
	/**
	 * Every entry point obtains its context here. An environment that is not a YFSContext yields
	 * null instead of an exception, so a failure, if any, surfaces later in whichever callee first
	 * uses the context.
	 */
	private YFSContext getContext(YFSEnvironment env){
		if(env instanceof YFSContext)
				return (YFSContext)env;	
			return null;
		}
	/**
	 * Applies node-control changes through the INVInventoryNodeControlManagerImpl singleton and
	 * returns null whatever that call does.
	 */
	public Document manageInventoryNodeControl(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("manageInventoryNodeControl");
		if (YFCLogManager.verboseEnabled)
	    cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try{
				YFSContext ctx = getContext(env);					
				YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
					INVInventoryNodeControlManagerImpl.getInstance().manageInventoryNodeControl(ctx, inpDoc);
				
		
			return null;
		}finally{
			cat.endTimer("manageInventoryNodeControl");
		}
		    }

	/**
	 * Creates a cost factor group by passing the operation string "create" to
	 * YFSManageCostFactorGroup. modifyCostFactorGroup and deleteCostFactorGroup use the same
	 * manager with "modify" and "delete".
	 */
	public Document createCostFactorGroup(YFSEnvironment env, Document inDoc) {
		
		cat.beginTimer("createCostFactorGroup");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
        try{
        	 YFCDocument outXMLDoc = null;
         	 YFSContext ctx = getContext(env);
        	 YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
        	 YFSManageCostFactorGroup oCFGManager = new YFSManageCostFactorGroup();
         	 // The operation string selects the manager's action, and its result is unwrapped
         	 // without a null guard.
         	 outXMLDoc = oCFGManager.manageCostFactorGroup(ctx,inpDoc,"create");
        	 return outXMLDoc.getDocument();        	 
        }finally{
        	cat.endTimer("createCostFactorGroup");
        }		
	}

	/**
	 * Lists node-control records through the entity API, registering the
	 * "getInventoryNodeControlList" template before the "listInventoryNodeControl" invoke.
	 */
	public Document getInventoryNodeControlList(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("getInventoryNodeControlList");
		
			 if (YFCLogManager.verboseEnabled)
             	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try{
				YFSContext ctx = getContext(env);
				YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getInventoryNodeControlList",inpDoc,"listInventoryNodeControl");
				YFCDocument outDoc =YCPEntityApi.getInstance().invoke(ctx,"listInventoryNodeControl", inpDoc);
				
				return outDoc.getDocument();
		}finally{
			cat.endTimer("getInventoryNodeControlList");
		}
	}

	/**
	 * Updates inventory cost through a new YFSUpdateInventoryCost and returns its result, which
	 * must be non-null.
	 */
	public Document updateInventoryCost(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("updateInventoryCost");
		
			 if (YFCLogManager.verboseEnabled)
             	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try{
				YFCDocument outXMLDoc = null;
				   YFSContext ctx = getContext(env);
				   YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				   YFSUpdateInventoryCost oUpdateInventoryCost = new YFSUpdateInventoryCost();
				   outXMLDoc = oUpdateInventoryCost.updateInventoryCost(ctx,inpDoc);
				   return outXMLDoc.getDocument();
		}finally{
			cat.endTimer("updateInventoryCost");
		}
	}

	/**
	 * Loads node cost through a new YFSLoadInventoryNodeCost. Its output is unwrapped directly, so
	 * a null result cannot be returned.
	 */
	public Document loadInventoryNodeCost(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("loadInventoryNodeCost");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try{
			   YFCDocument outXMLDoc = null;
			   YFSContext ctx = getContext(env);
			   YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			   YFSLoadInventoryNodeCost oLoadInventoryNodeCost = new YFSLoadInventoryNodeCost();
			   outXMLDoc = oLoadInventoryNodeCost.loadInventoryNodeCost(ctx,inpDoc);
			   return outXMLDoc.getDocument();
		}finally{
			cat.endTimer("loadInventoryNodeCost");
		}
	}

	
	
	/**
	 * Reads inventory cost through a new YFSGetInventoryCost. It follows the same direct-unwrap
	 * pattern as the other costing calls.
	 */
	public Document getInventoryCost(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("getInventoryCost");
		
			 if (YFCLogManager.verboseEnabled)
             	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try{
				YFCDocument outXMLDoc = null;
				   YFSContext ctx = getContext(env);
				   YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				   YFSGetInventoryCost oGetInventoryCost = new YFSGetInventoryCost();
				   outXMLDoc = oGetInventoryCost.getInventoryCost(ctx,inpDoc);
				   return outXMLDoc.getDocument();
		}finally{
			cat.endTimer("getInventoryCost");
		}
	}

	/**
	 * Same manager as createCostFactorGroup, with the "modify" action string.
	 */
	public Document modifyCostFactorGroup(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("modifyCostFactorGroup");
		 if (YFCLogManager.verboseEnabled)
         	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));	
		try{
			
			
				YFCDocument outXMLDoc = null;
				   YFSContext ctx = getContext(env);
				   YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				   YFSManageCostFactorGroup oCFGManager = new YFSManageCostFactorGroup();
				   outXMLDoc = oCFGManager.manageCostFactorGroup(ctx,inpDoc,"modify");
				   return outXMLDoc.getDocument();
			
		}finally{
			cat.endTimer("modifyCostFactorGroup");
		}
		
		
	}

	/**
	 * Same manager again, with the "delete" action string. Its result is still unwrapped, so a
	 * delete must also return a document.
	 */
	public Document deleteCostFactorGroup(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("deleteCostFactorGroup");
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));	
		try{
			
				YFCDocument outXMLDoc = null;
				   YFSContext ctx = getContext(env);
				   YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				   YFSManageCostFactorGroup oCFGManager = new YFSManageCostFactorGroup();
				   outXMLDoc = oCFGManager.manageCostFactorGroup(ctx,inpDoc,"delete");
				   return outXMLDoc.getDocument();
			
		}finally{
			cat.endTimer("deleteCostFactorGroup");
		}
		
	}

	

	

	/**
	 * Records an inventory activity by calling createInventoryActivity statically on
	 * YFS_Inventory_ActivityImpl and returns its result.
	 */
	public Document createInventoryActivity(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("createInventoryActivity");
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));	
		try{
			YFSContext ctx = getContext(env);
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YFCDocument outDoc = YFS_Inventory_ActivityImpl.createInventoryActivity(ctx, inpDoc);
			return outDoc.getDocument();
		}
		finally{
			cat.endTimer("createInventoryActivity");
		}
	}
	/**
	 * Works as an upsert: it first looks up monitor rules matching the request, then creates or
	 * modifies depending on whether that lookup returns a document.
	 */
	public Document manageInventoryMonitorRule(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("manageInventoryMonitorRule");
		
			if (YFCLogManager.verboseEnabled)
	        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try{
				YFSContext ctx = getContext(env);
				YFCDocument outDoc = null;
				YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
				// The lookup uses the same input document as the later create or modify. A null
				// result here selects the create path.
				YFCDocument oIMRDoc = YCPEntityApi.getInstance().invoke(ctx,"getInventoryMonitorRules", inpDoc);
				
				if(oIMRDoc == null)
				{
					//it is create scenario
					YFCElement root = inpDoc.getDocumentElement();
					// Creation needs both OrganizationCode and InventoryMonitorRule. If either is
					// void, YFS10364 is raised with both values attached, so the caller can see
					// which one is missing.
					String sOrg = root.getAttribute("OrganizationCode");
					String sMonitorRule = root.getAttribute("InventoryMonitorRule");
					if(YFCCommon.isVoid(sOrg) || YFCCommon.isVoid(sMonitorRule))
					{
						YFCException ex = new YFCException("YFS10364");
						ex.setAttribute("InventoryMonitorRule", sMonitorRule);
						ex.setAttribute("OrganizationCode", sOrg);
						throw ex;
					}
					
					// Both paths register a template under the API name
					// "manageInventoryMonitorRule", but for different entity operations, create or
					// modify, each set right before its own invoke.
					YCPTemplateManager.getInstance().setEntityTemplate(ctx,"manageInventoryMonitorRule",inpDoc,"createInventoryMonitorRules");
					outDoc =YCPEntityApi.getInstance().invoke(ctx,"createInventoryMonitorRules", inpDoc);
				}
				else
				{
					//it is modify scenario
					YCPTemplateManager.getInstance().setEntityTemplate(ctx,"manageInventoryMonitorRule",inpDoc,"modifyInventoryMonitorRules");
					outDoc =YCPEntityApi.getInstance().invoke(ctx,"modifyInventoryMonitorRules", inpDoc);
				}
				
				// outDoc is set by whichever path ran and is unwrapped without a null check.
				return outDoc.getDocument();
		}
		finally{
			cat.endTimer("manageInventoryMonitorRule");
		}
		
	}
	/**
	 * Deletes monitor rules with the "deleteInventoryMonitorRules" entity operation. No template
	 * is set and the result is ignored, so null is returned.
	 */
	public Document deleteInventoryMonitorRule(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("deleteInventoryMonitorRule");
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));	
		try{
			
			
				YFSContext ctx = getContext(env);
				YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			    YCPEntityApi.getInstance().invoke(ctx,"deleteInventoryMonitorRules", inpDoc);
				
				return null;
			
		}finally{
			cat.endTimer("deleteInventoryMonitorRule");
		}
	
		}

	/**
	 * Loads mismatch data through INVManageInventoryMismatch. syncLoadedInventory uses the same
	 * class for its next step.
	 */
	public Document loadInventoryMismatch(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("loadInventoryMismatch");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try{
				YFSContext ctx = getContext(env);
				YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				INVManageInventoryMismatch oMrgInvMismatch = new INVManageInventoryMismatch();
				YFCDocument outDoc = oMrgInvMismatch.loadInventoryMismatch(ctx, inpDoc);
				return outDoc.getDocument();
		}finally{
			cat.endTimer("loadInventoryMismatch");
		}
		}

	/**
	 * Syncs previously loaded inventory through INVManageInventoryMismatch.syncLoadedInventory.
	 * Its result must be non-null because it is unwrapped directly.
	 */
	public Document syncLoadedInventory(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("syncLoadedInventory");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try{
				YFSContext ctx = getContext(env);
				YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				INVManageInventoryMismatch oMrgInvMismatch = new INVManageInventoryMismatch();
				YFCDocument outDoc = oMrgInvMismatch.syncLoadedInventory(ctx, inpDoc);
				return outDoc.getDocument();
		}finally{
			cat.endTimer("syncLoadedInventory");
		}
		}
	
	/**
	 * Reads service-resource capacity through a new INVGetServiceResourceCapacity and returns its
	 * document, which must not be null.
	 */
	public Document getServiceResourceCapacity(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("getServiceResourceCapacity");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try{
				YFSContext ctx = getContext(env);
				YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				INVGetServiceResourceCapacity oGetResCap = new INVGetServiceResourceCapacity();
				YFCDocument outDoc = oGetResCap.getServiceResourceCapacity(ctx, inpDoc);
				return outDoc.getDocument();
		}finally{
			cat.endTimer("getServiceResourceCapacity");
		}
		}
	
	/**
	 * Creates or changes capacity reservations through INVManageCapacityReservation. The result is
	 * unwrapped without a null guard.
	 */
	public Document manageCapacityReservation(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("manageCapacityReservation");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
				YFSContext ctx = getContext(env);
				YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				INVManageCapacityReservation oMrgCapRes = new INVManageCapacityReservation();
				YFCDocument outDoc = oMrgCapRes.manageCapacityReservation(ctx,inpDoc);
				return outDoc.getDocument();
			}
		finally
		{
			cat.endTimer("manageCapacityReservation");
		}
		}
	
	/**
	 * Lists resource-pool consumption details through a dedicated class. The request goes in
	 * unfiltered, unlike getResourcePoolCapacity, which filters it first.
	 */
	public Document	getResourcePoolConsumptionDetailsList(YFSEnvironment env, Document	inDoc)
	{
		cat.beginTimer("getResourcePoolConsumptionDetailsList");
        if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			INVGetResourcePoolConsumptionDetailsList oGetConsmptnDtlsList = new INVGetResourcePoolConsumptionDetailsList();
			YFCDocument outDoc = oGetConsmptnDtlsList.getResourcePoolConsumptionDetailsList(ctx, inpDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getResourcePoolConsumptionDetailsList");
		}
	}

	/**
	 * Hands the request to YFSProcessAvailabilitySnapshot as a serialized string and returns null,
	 * so the processing is the call's only effect.
	 */
	public Document processAvailabilitySnapShot(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("processAvailabilitySnapShot");
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try {
		YFSProcessAvailabilitySnapshot obj = new YFSProcessAvailabilitySnapshot();
		obj.processAvailabilitySnapShot(getContext(env), YFCDocument.getDocumentFor(inDoc).getString());				
		return null;
		}
		finally{
			cat.endTimer("processAvailabilitySnapShot");
		}
	}

	/**
	 * Lists service slot groups, requiring OrganizationKey on the root. This method has no timer
	 * or logging.
	 */
	public Document getServiceSlotGroupList(YFSEnvironment env, Document inDoc) {
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		YFCElement rootNode=null;
		rootNode = inpDoc.getDocumentElement();
		// A void OrganizationKey is rejected with INV10008, and the attribute's current value is
		// attached to the exception.
		if(YFCCommon.isVoid(rootNode.getAttribute("OrganizationKey"))) 
		{
				YFCException ye = new YFCException("INV10008");
				ye.setAttribute("OrganizationKey",rootNode.getAttribute("OrganizationKey"));
				throw ye;
				
		}
		// Only after validation is the template registered and the "listServiceSlotGroup"
		// operation invoked.
		YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getServiceSlotGroupList",inpDoc,"listServiceSlotGroup");
		YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listServiceSlotGroup", inpDoc);
		return outDoc.getDocument();		
	}

	/**
	 * Manages service resources through INVManageServiceResource. A null result maps to a null
	 * return.
	 */
	public Document	manageServiceResource(YFSEnvironment env, Document	inDoc) {
		cat.beginTimer("manageServiceResource");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			INVManageServiceResource oMngServiceRes = new INVManageServiceResource();
			YFCDocument outDoc = oMngServiceRes.manageServiceResource(ctx, inpDoc);
			if(outDoc==null)
				return null;
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("manageServiceResource");
		}
	}

	/**
	 * Manages service-resource assignments through a dedicated class, mapping a null result to
	 * null just as manageServiceResource does.
	 */
	public Document	manageServiceResourceAssignments(YFSEnvironment env, Document	inDoc) {
		cat.beginTimer("manageServiceResourceAssignments");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			INVManageServiceResourceAssignments oMngServiceResAssn = new INVManageServiceResourceAssignments();
			YFCDocument outDoc = oMngServiceResAssn.manageServiceResourceAssignments(ctx, inpDoc);
			if(outDoc==null)
				return null;
			return outDoc.getDocument();		}
		finally
		{
			cat.endTimer("manageServiceResourceAssignments");
		}

		
	}

	/**
	 * Lists inventory reservations through the entity API, with the "getInventoryReservationList"
	 * template set before the invoke.
	 */
	public Document	getInventoryReservationList(YFSEnvironment env, Document	inDoc) {
		cat.beginTimer("getInventoryReservationList");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getInventoryReservationList",inpDoc,"listInventoryReservation");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listInventoryReservation", inpDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getInventoryReservationList");
		}
	}

	/**
	 * Lists monitor rules through the "listInventoryMonitorRules" entity operation. This is the
	 * read side of manageInventoryMonitorRule.
	 */
	public Document getInventoryMonitorRulesList(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("getInventoryMonitorRulesList");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getInventoryMonitorRulesList",inpDoc,"listInventoryMonitorRules");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listInventoryMonitorRules", inpDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getInventoryMonitorRulesList");
		}
	}
		
	/**
	 * Returns an audit summary computed by the static
	 * INVInventoryAuditSummary.getInventoryAuditSummary. The result is unwrapped after the timer
	 * closes, without a null check.
	 */
	public Document getInventoryAuditSummary(YFSEnvironment env,Document inXMLDoc)
	{
		cat.beginTimer("APIImpl:getInventoryAuditSummary");
		YFCDocument outXMLDoc = null;
		try {
			new INVInventoryAuditSummary();
			outXMLDoc = INVInventoryAuditSummary.getInventoryAuditSummary(getContext(env),YFCDocument.getDocumentFor(inXMLDoc));
		}
		finally{
			cat.endTimer("APIImpl:getInventoryAuditSummary");
		}
		return outXMLDoc.getDocument();
	}

	/**
	 * Transfers ownership through the YFSInventoryUpdateImpl singleton and returns null. The timer
	 * is recorded under the name "transferInvOwnership" at both begin and end.
	 */
	public Document transferInventoryOwnership(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("transferInvOwnership");
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
				YFSInventoryUpdateImpl.getInstance().transferInventoryOwnership(getContext(env), YFCDocument.getDocumentFor(inDoc));
			
			return null;
		}
		finally
		{
			cat.endTimer("transferInvOwnership");
		}
		}

	/**
	 * Lists ownership-transfer records through the entity API with no timer. The output must be
	 * non-null because it is unwrapped directly.
	 */
	public Document getInventoryOwnershipTransferRecordList(YFSEnvironment env, Document inDoc) {
			YFSContext ctx = getContext(env);
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getInventoryOwnershipTransferRecordList",inpDoc,"listInventoryOwnershipTransferRecord");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listInventoryOwnershipTransferRecord", inpDoc);
			return outDoc.getDocument();
	}

	/**
	 * Reads serial numbers through INVSerialSequenceManager, which takes the root element instead
	 * of the document.
	 */
	public Document getSerialNumbers(YFSEnvironment env, Document inDoc) {
			cat.beginTimer("getSerialNumbers");
		
			if (YFCLogManager.verboseEnabled)
	        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
				YFSContext ctx = getContext(env);
			    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			    INVSerialSequenceManager oMngSerialSequence = new INVSerialSequenceManager();
			    // Sets throwerror to false on the request root before the manager reads it.
			    // generateSerialNumbers passes its root without setting this attribute.
			    inpDoc.getDocumentElement().setAttribute("throwerror", false);
			    YFCDocument outDoc = oMngSerialSequence.getSerialNumbers(ctx,inpDoc.getDocumentElement());
			    if(outDoc==null)
					return null;
				return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getSerialNumbers");
		}
	}

	/**
	 * Generates serial numbers through INVSerialSequenceManager from the request root. A null
	 * result maps to a null return.
	 */
	public Document generateSerialNumbers(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("generateSerialNumbers");
		
			if (YFCLogManager.verboseEnabled)
	        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
				YFSContext ctx = getContext(env);
			    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			       INVSerialSequenceManager oMngSerialSequence = new INVSerialSequenceManager();
			       YFCDocument outDoc = oMngSerialSequence.generateSerialNumbers(ctx,inpDoc.getDocumentElement());
				   if(outDoc==null)
						return null;
					return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("generateSerialNumbers");
		}
	}

	/**
	 * Lists item status rules through the entity API, with the template registered under
	 * "getItemStatusRulesList".
	 */
	public Document getItemStatusRulesList(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("getItemStatusRulesList");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getItemStatusRulesList",inpDoc,"listItemStatusRules");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listItemStatusRules", inpDoc);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getItemStatusRulesList");
		}
	}

	/**
	 * Runs the "manageItemStatusRules" entity operation for whichever Operation the request names,
	 * then decides whether there is an output document to return.
	 */
	public Document manageItemStatusRules(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("manageItemStatusRules");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));

		try
		{
			
			YFSContext ctx = getContext(env);
			YFCDocument outDoc = null;
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			
			// The template and operation names are identical here, so one registration covers the
			// single invoke that follows.
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"manageItemStatusRules", inpDoc, "manageItemStatusRules");
			outDoc = YCPEntityApi.getInstance().invoke(ctx, "manageItemStatusRules", inpDoc);
			// a delete call returns no output document
			if(!YFCCommon.isVoid(inpDoc)) {
				// The Operation check comes after the invoke, so by the time null is returned the
				// delete has already run. Any other Operation value, or none at all, requires a
				// non-null outDoc.
				YFCElement inEle = inpDoc.getDocumentElement();
				if(!YFCCommon.isVoid(inEle) && YFCCommon.equals(
							inEle.getAttribute("Operation"), "Delete")) {
					return null;
				}
			}
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("manageItemStatusRules");
		}

	}

	/**
	 * Lists ATP rules with the four-argument invoke, passing an explicit null element.
	 */
	public Document getATPRulesList(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("getATPRulesList");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getATPRulesList",inpDoc,"listAtpRules");
			// The cast on null tells the compiler which invoke overload to use; without it, a bare
			// null argument could match more than one signature.
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listAtpRules", inpDoc,(YFCElement)null);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getATPRulesList");
		}
	}

	/**
	 * Lists cost factor groups with the same four-argument, null-element invoke as
	 * getATPRulesList.
	 */
	public Document getCostFactorGroupList(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("getCostFactorGroupList");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));
		try
		{
			YFSContext ctx = getContext(env);
		    YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"getCostFactorGroupList",inpDoc,"listCostFactorGroup");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,"listCostFactorGroup", inpDoc,(YFCElement)null);
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("getCostFactorGroupList");
		}
	}
	/**
	 * Manages distribution rules through one entity operation, then decides the return the same
	 * way as manageItemStatusRules.
	 */
	public Document manageDistributionRule(YFSEnvironment env, Document inDoc) {
		cat.beginTimer("manageDistributionRule");
		
		if (YFCLogManager.verboseEnabled)
        	cat.verbose("Parameters:"+YFCLogUtil.toString(env)+":"+YFCLogUtil.toString(inDoc));

		try
		{
			
			YFSContext ctx = getContext(env);
			YFCDocument outDoc = null;
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			
			// Like manageItemStatusRules, this registers the template under the same name as the
			// operation it invokes.
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,"manageDistributionRule", inpDoc, "manageDistributionRule");
			outDoc = YCPEntityApi.getInstance().invoke(ctx, "manageDistributionRule", inpDoc);
			// a delete call returns no output document
			if(!YFCCommon.isVoid(inpDoc)) {
				// A request whose Operation is "Delete" gets null back after the invoke has run.
				// Every other request has its outDoc unwrapped, so the operation must return one.
				YFCElement inEle = inpDoc.getDocumentElement();
				if(!YFCCommon.isVoid(inEle) && YFCCommon.equals(
							inEle.getAttribute("Operation"), "Delete")) {
					return null;
				}
			}
			return outDoc.getDocument();
		}
		finally
		{
			cat.endTimer("manageDistributionRule");
		}

	}
	
}

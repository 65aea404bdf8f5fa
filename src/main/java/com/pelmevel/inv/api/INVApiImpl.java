/*
 * Exposes inventory, reservation, costing, resource-pool, serial and distribution operations as
 * XML-in, XML-out calls over a YFSEnvironment. Each Document method wraps its input in a
 * YFCDocument and turns the environment into a YFSContext through getContext. It then hands both
 * to a business class, a YFSXMLAPI instance or the generic YCPEntityApi, and unwraps the result
 * back to a DOM Document. Each String overload parses its text, calls the Document overload of the
 * same name and serializes the answer. The static log category cat times most calls: beginTimer
 * runs at entry and endTimer runs in a finally block, so the timer closes even when the delegate
 * throws.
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
import com.pelmevel.inv.business.inventory.YFSInventoryAlertsList;
import com.pelmevel.inv.business.inventory.YFSInventoryAudit;
import com.pelmevel.inv.business.inventory.YFSInventoryCost;
import com.pelmevel.inv.business.inventory.YFSInventoryItemList;
import com.pelmevel.inv.business.inventory.YFSInventoryMismatch;
import com.pelmevel.inv.business.inventory.YFSInventorySnapshot;
import com.pelmevel.inv.business.inventory.YFSInventorySupplyManager;
import com.pelmevel.inv.business.inventory.YFSProcessAvailabilitySnapshot;
import com.pelmevel.inv.business.inventory.YFSShipNodeInventory;
import com.pelmevel.inv.business.inventory.YFSSyncInventoryDemand;
import com.pelmevel.inv.business.inventory.activity.INVInventoryActivityManager;
import com.pelmevel.inv.business.inventory.costing.YFSGetInventoryCost;
import com.pelmevel.inv.business.inventory.costing.YFSLoadInventoryNodeCost;
import com.pelmevel.inv.business.inventory.costing.YFSManageCostFactorGroup;
import com.pelmevel.inv.business.inventory.costing.YFSUpdateInventoryCost;
import com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol.NodeControlEndpoints;
import com.pelmevel.inv.business.inventory.velocity.INVInventoryVelocityManager;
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
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;

/**
 * Has no instance fields; the only state is the static logger, and every method works from its
 * arguments alone. The three implemented interfaces come from the shared inventory package, which
 * makes their members visible here without qualification.
 */
public class INVApiImpl
implements INVLiterals, INVConstants, INVErrorCodes
{
/**
 * Passed unchanged as the buffer-type argument to every YFSInventoryMismatch.getInventoryMismatch
 * call in this class. The three mismatch entry points therefore always send the same value, and
 * editing it changes all of them at once.
 */
private static final int EBUFTYPE = 0;
/**
 * Shared by every method for verbose parameter logs and timers. The -main suffix on timer names
 * marks the String overloads. Because those wrap the Document overloads, one String call produces
 * a nested pair: an outer timer around parse and serialize, and an inner one around the real work.
 */
private static YFCLogCategory cat = YFCLogCategory.instance(INVApiImpl.class.getName());
 
/**
 * Parses the XML text into a DOM and runs the Document overload. That overload always yields null,
 * so nothing is returned here. A malformed string fails in the parse, before any inventory change
 * is attempted.
 */
public void adjustInventory(YFSEnvironment env, String inXML)
{
	cat.beginTimer("adjustInventory-main");

	try
	{
		// Verbose logging concatenates the whole raw XML. The guard keeps that string building off
		// the normal path when verbose output is disabled.
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" + 
					YFCLogUtil.toString(env) + ":" + inXML);

		Document inDoc = YFCDocument.getDocumentFor(inXML).getDocument();
		adjustInventory(env, inDoc);
	}
	finally 
	{
		if(YFCLogUtil.isTimerEnabled())
			cat.endTimer("adjustInventory-main");
	}
}

/**
 * All adjustment work happens inside the adjust-inventory manager obtained from INVFactory, which
 * receives the context and the wrapped input. This method always returns null, so callers of the
 * Document form get no reply document.
 */
public Document adjustInventory(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("adjustInventory");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc));
	
	try
	{
		YFCDocument yfcDoc = YFCDocument.getDocumentFor(inDoc);
		YFSContext context = getContext(env);

		INVFactory.getInstance().getAdjustInventoryManager().adjustInventory(context, yfcDoc);
		
		return null;
	}	
	finally
	{
		cat.endTimer("adjustInventory");		
    }
}

/**
 * Uses the same parse, call and serialize pattern as the other String overloads: the text becomes
 * a DOM, the Document overload runs, and its output is turned back into XML text. outXML is preset
 * so that it is definitely assigned outside the try.
 */
public String cancelReservation(YFSEnvironment env, String inXML)
{	
	cat.beginTimer("cancelReservation-main");
	String outXML = null;
	
	try
	{
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" + 
					YFCLogUtil.toString(env) + ":" + inXML); 
		
		Document inDoc = YFCDocument.getDocumentFor(inXML).getDocument();
		
		Document outDoc = cancelReservation(env, inDoc);
		
		outXML = YFCDocument.getDocumentFor(outDoc).getString();
	}
	finally
	{
		if(YFCLogUtil.isTimerEnabled())
			cat.endTimer("cancelReservation-main");
	}

	return outXML;
	}
	
/**
 * Builds an empty output document and a separate error document, then lets
 * YFSXMLAPI.cancelReservation fill them. Only the output document is returned, so anything the
 * delegate writes into errDoc does not reach the caller.
 */
public Document cancelReservation(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("cancelReservation");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = YFCDocument.createDocument();
		// The context's locale is attached to the blank output before the delegate writes into it.
		// getContext is called again on the next call, and both calls return the same environment
		// object.
		outDoc.setLocale(getContext(env).getYFCLocale());
		
		YFCDocument errDoc = YFCDocument.createDocument();
		
		YFSXMLAPI oXMLAPI = new YFSXMLAPI();
		oXMLAPI.cancelReservation(getContext(env), 
									YFCDocument.getDocumentFor(inDoc), 
									outDoc, 
									errDoc);
		
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("cancelReservation");		
	}
}

/**
 * Text entry point for availability checks. It parses the text, delegates to the Document overload
 * and serializes the result, with its own -main timer around the whole round trip.
 */
public String checkAvailability(YFSEnvironment env, String inXML)
{	
	cat.beginTimer("checkAvailability-main");
	String outXML = null;
	
	try
	{
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" + 
					YFCLogUtil.toString(env) + ":" + inXML); 
		
		Document inDoc = YFCDocument.getDocumentFor(inXML).getDocument();
		
		Document outDoc = checkAvailability(env, inDoc);
		
		outXML = YFCDocument.getDocumentFor(outDoc).getString();
	}
	finally
	{
		if(YFCLogUtil.isTimerEnabled())
			cat.endTimer("checkAvailability-main");
	}

	return outXML;
	}
	
/**
 * Follows the same output-plus-error-document shape as cancelReservation, but calls
 * YFSXMLAPI.checkAvailability. A fresh YFSXMLAPI is created for each call, so no delegate state is
 * carried between requests.
 */
public Document checkAvailability(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("checkAvailability");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = YFCDocument.createDocument();
		outDoc.setLocale(getContext(env).getYFCLocale());
		
		YFCDocument errDoc = YFCDocument.createDocument();
		
		YFSXMLAPI oXMLAPI = new YFSXMLAPI();
		oXMLAPI.checkAvailability(getContext(env), 
									YFCDocument.getDocumentFor(inDoc), 
									outDoc, 
									errDoc);
		
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("checkAvailability");		
	}
}

/**
 * Creates item ship node records through the generic entity API. The wrapped input goes unchanged
 * to the createItemShipNode operation, and the invoke result is discarded, so callers always get
 * null. No template is set on the context before this write.
 */
public Document createDistribution(YFSEnvironment env, Document inDoc) 
{
	cat.beginTimer("createDistribution");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			
		YCPEntityApi.getInstance().invoke(ctx, 
				"createItemShipNode", 
						inpDoc); 
						
		return null;
	}
	finally
	{
		cat.endTimer("createDistribution");		
	}
}

/**
 * Removes item ship node records through the deleteItemShipNode entity operation. Like
 * createDistribution, it ignores the invoke result and always returns null.
 */
public Document deleteDistribution(YFSEnvironment env, Document inDoc) 
{
	cat.beginTimer("deleteDistribution");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		YCPEntityApi.getInstance().invoke(ctx, "deleteItemShipNode", inpDoc);
						
		return null;
	}
	finally
	{
		cat.endTimer("deleteDistribution");		
	}
}

/**
 * Text form of getATP. The only difference from the other String wrappers is the timer name.
 */
public String getATP(YFSEnvironment env, String inXML) 
{
	cat.beginTimer("getATP-main");
	String outXML = null;
	
	try
	{
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" + 
					YFCLogUtil.toString(env) + ":" + inXML); 
		
		Document inDoc = YFCDocument.getDocumentFor(inXML).getDocument();
		
		Document outDoc = getATP(env, inDoc);
		
		outXML = YFCDocument.getDocumentFor(outDoc).getString();
	}
	finally
	{
		if(YFCLogUtil.isTimerEnabled())
			cat.endTimer("getATP-main");
	}

	return outXML;
}



/**
 * Unlike the reservation and availability calls, YFSXMLAPI.getATP takes no error document. Only
 * the locale-tagged output document is filled and returned.
 */
public Document getATP(YFSEnvironment env, Document inDoc) {

	cat.beginTimer("getATP");
	if (cat.isVerboseEnabled()) {
		cat.verbose("Parameters:"
			+ YFCLogUtil.toString(env)
			+ ":"
			+ YFCLogUtil.toString(inDoc));
	}
	try {
		YFCDocument outDoc = YFCDocument.createDocument();
		outDoc.setLocale(getContext(env).getYFCLocale());

		YFSXMLAPI oXMLAPI = new YFSXMLAPI();
		oXMLAPI.getATP(
			getContext(env),
			YFCDocument.getDocumentFor(inDoc),
			outDoc);

		return outDoc.getDocument();
	} finally {
		cat.endTimer("getATP");
	}
}

/**
 * Delegates to a fresh YFSDemandDetails. The timer is stopped in finally before the null test, so
 * a null result from the delegate is returned as a null Document rather than unwrapped.
 */
public Document getDemandDetailsList(YFSEnvironment env, Document inXMLDoc) 
{
	cat.beginTimer("APIImpl:getDemandDetailsList");

	YFSDemandDetails obj = null;

	YFCDocument outXMLDoc = null;
	try 
	{
		obj = new YFSDemandDetails();
		outXMLDoc = obj.getDemandDetailsList(getContext(env), YFCDocument.getDocumentFor(inXMLDoc));
	} 
	finally 
	{
		cat.endTimer("APIImpl:getDemandDetailsList");
	}
	if(outXMLDoc == null)
		return null;
	return outXMLDoc.getDocument();
}

/**
 * Calls YFSDemandSummary statically, without creating an instance, and applies the same
 * null-result handling as getDemandDetailsList.
 */
public Document getDemandSummary(YFSEnvironment env, Document inXMLDoc) 
{
	cat.beginTimer("APIImpl:getDemandSummary");
	
	YFCDocument outXMLDoc = null;
	try 
	{
		outXMLDoc = YFSDemandSummary.getDemandSummary(getContext(env), YFCDocument.getDocumentFor(inXMLDoc)); 
    } 
	finally 
	{
		cat.endTimer("APIImpl:getDemandSummary");
	}

    if(outXMLDoc == null) 
		return null;

	return outXMLDoc.getDocument();
}

/**
 * Reads item ship node data. The request text is captured before the entity call so that, if
 * invoke returns null, the raised exception can carry the original input.
 */
public Document getDistribution(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("getDistribution");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
		YFSContext ctx = getContext(env);
		String sInputDoc = "";
		YFCDocument outDoc = null;
		
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		// When the wrapped document is null, the captured text keeps its initial value instead of
		// failing at this point.
		if (null != inpDoc)
			sInputDoc = inpDoc.getString();
		
		// Registers on the context the template named getDistribution for the getItemShipNode
		// operation, ahead of the invoke that runs that operation. Every template-driven method in
		// this class follows this set-then-invoke order.
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getDistribution", 
				inpDoc, 
				"getItemShipNode");	
			
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"getItemShipNode", 
						inpDoc); 
		
		// A null result from invoke is not returned. It is turned into error YFS10001 with the
		// captured request under the attribute Input XML.
		if (null == outDoc) 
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
 * Text wrapper for getDistributionSetup. It parses the text, calls the Document overload and
 * returns the serialized reply.
 */
public String getDistributionSetup(YFSEnvironment env, String inXML) 
{
	cat.beginTimer("getDistributionSetup-main");
	String outXML = null;
	
	try
	{
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" + 
					YFCLogUtil.toString(env) + ":" + inXML); 
		
		Document inDoc = YFCDocument.getDocumentFor(inXML).getDocument();
		
		Document outDoc = getDistributionSetup(env, inDoc);
		
		outXML = YFCDocument.getDocumentFor(outDoc).getString();
	}
	finally
	{
		if(YFCLogUtil.isTimerEnabled())
			cat.endTimer("getDistributionSetup-main");
	}

	return outXML;
	}
	
/**
 * Fetches distribution setup through YFSXMLAPI.getDistributionSetup, which is given a
 * locale-tagged output document and an error document. Only the output is returned.
 */
public Document getDistributionSetup(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("getDistributionSetup");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = YFCDocument.createDocument();
		outDoc.setLocale(getContext(env).getYFCLocale());
		
		YFCDocument errDoc = YFCDocument.createDocument();
		
		YFSXMLAPI oXMLAPI = new YFSXMLAPI();
		oXMLAPI.getDistributionSetup(getContext(env), 
									YFCDocument.getDocumentFor(inDoc), 
									outDoc, 
									errDoc);
		
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("getDistributionSetup");		
	}
}

/**
 * Delegates to a new YFSInventoryAudit. The result is unwrapped after the finally block has closed
 * the timer.
 */
public Document getInventoryAudit(YFSEnvironment env, Document inXMLDoc) 
{
	cat.beginTimer("APIImpl:getInventoryAudit");

	YFSInventoryAudit oInvAudit = null;
	
	YFCDocument outXMLDoc = null;
	try 
	{
		oInvAudit = new YFSInventoryAudit();
		outXMLDoc = oInvAudit.getInventoryAudit(getContext(env),YFCDocument.getDocumentFor(inXMLDoc));
	} 
	finally 
	{
		cat.endTimer("APIImpl:getInventoryAudit");
    }
    return outXMLDoc.getDocument();
}

/**
 * Delegates to a new YFSInventoryItemList and returns its document unwrapped after timing ends.
 */
public Document getInventoryItemList(YFSEnvironment env, Document inXMLDoc) 
{
	cat.beginTimer("APIImpl:getInventoryItemList");

	YFSInventoryItemList oInvItemList = null;
	
	YFCDocument outXMLDoc = null;
	try 
	{
		oInvItemList = new YFSInventoryItemList();
		outXMLDoc = oInvItemList.getInventoryItemList(getContext(env), YFCDocument.getDocumentFor(inXMLDoc));
	} 
	finally 
	{
		cat.endTimer("APIImpl:getInventoryItemList");
    }
    return outXMLDoc.getDocument();
}

/**
 * Passes the XML text straight to the YFSInventoryMismatch singleton without parsing it here,
 * together with EBUFTYPE and the caller's flag. The singleton's XML text is returned exactly as
 * produced.
 */
public String getInventoryMismatch(YFSEnvironment env, String inXMLBuf, boolean applyDifferences)
{
	cat.beginTimer("getInventoryMismatch");
	try
	{
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + inXMLBuf + ":" + applyDifferences);

		String outString = null;
		String outXML = null;
    	boolean bAppDifferences = applyDifferences;
		outXML = YFSInventoryMismatch.getInstance().getInventoryMismatch(getContext(env), inXMLBuf, EBUFTYPE, bAppDifferences);
		return outXML;
	}
	finally
	{
		if(YFCLogUtil.isTimerEnabled())
			cat.endTimer("getInventoryMismatch");
	}
}

/**
 * Accepts only a document whose root element is named SyncInventoryDemand. In that case the root
 * element itself, not the whole document, goes to the YFSSyncInventoryDemand singleton. Any other
 * root name, for example InventoryDemand, skips the sync and ends in error INV10003.
 */
public Document syncInventoryDemand(YFSEnvironment env, Document inXML)
{
    cat.beginTimer("syncInventoryDemand");
	String rootname=null;
			
	try{
		  YFCElement element = YFCDocument.getDocumentFor(inXML).getDocumentElement();
		  rootname = element.getNodeName();
		 if(YFCUtils.equals(rootname,("SyncInventoryDemand"))){
		 
		 YFCDocument outXML1 = YFSSyncInventoryDemand.getInstance().syncInventoryDemand(getContext(env), element);
		
		 return outXML1.getDocument();
		 }
		 
		//Rootname not matching with SyncInventoryDemand. Throw exception.
		 throw new YFCException("INV10003");
		} finally 
		{
		cat.endTimer("syncInventoryDemand");
		}
}

/**
 * Serializes the DOM to text because the mismatch singleton takes a string, then parses the string
 * it returns back into a Document. The flag is taken from the parameter as given; the input's
 * ApplyDifferences attribute is not read here, unlike the two-argument overload.
 */
public Document getInventoryMismatch(YFSEnvironment env, Document inXMLDoc, boolean applyDifferences)
{
	cat.beginTimer("getInventoryMismatch");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inXMLDoc) + ":" + applyDifferences); 
	
	YFCDocument.createDocument();
	try
	{
		String outXML = null;
		boolean bAppDifferences = applyDifferences;
	
		outXML = YFSInventoryMismatch.getInstance().getInventoryMismatch(getContext(env), YFCDocument.getDocumentFor(inXMLDoc).getString(), EBUFTYPE, bAppDifferences);

		return YFCDocument.getDocumentFor(outXML).getDocument();
	}
	finally
	{
		cat.endTimer("getInventoryMismatch");
	}
}

/**
 * Takes the apply flag from the root's ApplyDifferences attribute instead of a parameter. A
 * document with no root is rejected with a bare YFCException before any work is done.
 */
public Document getInventoryMismatch(YFSEnvironment env, Document inDoc)
{	
	cat.beginTimer("getInventoryMismatch");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCElement root = YFCDocument.getDocumentFor(inDoc).getDocumentElement();
		
		if (null == root)
			throw new YFCException(); 
		
		// Y and N are mapped to True and False because Boolean.valueOf recognises only the word
		// true, ignoring case. For example, Y becomes True and yields true, and N yields false.
		// true or TRUE pass through unchanged and yield true. Any other value, such as yes, or an
		// absent attribute, yields false.
		String sAppDifferences = root.getAttribute("ApplyDifferences");
		if(YFCCommon.equals(sAppDifferences, "Y"))
		{
			sAppDifferences = "True";
		}
		else
			if(YFCCommon.equals(sAppDifferences, "N"))
			{
				sAppDifferences = "False";
			}
		
		boolean bAppDifferences = Boolean.valueOf(sAppDifferences).booleanValue();
	
		// The whole document, ApplyDifferences included, is serialized and sent. The flag
		// therefore reaches the singleton both as the boolean argument and inside the text.
		String outXML = YFSInventoryMismatch.getInstance().getInventoryMismatch(getContext(env), YFCDocument.getDocumentFor(inDoc).getString(), EBUFTYPE, bAppDifferences);
		
		return YFCDocument.getDocumentFor(outXML).getDocument();
	}
	finally
	{
		cat.endTimer("getInventoryMismatch");
	}
}

/**
 * Takes the ship node as plain text and asks YFSInventorySnapshot for a snapshot. A newly built
 * element constructed with null arguments is passed as the third parameter, and the returned XML
 * text is handed back unparsed.
 */
public String getInventorySnapShot(YFSEnvironment env, String shipString)
{
	cat.beginTimer("getInventorySnapShot");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				shipString); 
	
	try
	{
		String outGIVSnapShot = null;
		String sShipNode = shipString;
		
		outGIVSnapShot = YFSInventorySnapshot.getInventorySnapShot(getContext(env), sShipNode, new YFCElement (null, null));
	
		return outGIVSnapShot;
	}
	finally
	{
		cat.endTimer("getInventorySnapShot");
	}	
}

/**
 * List counterpart of getDistribution. It captures the request text in the same way and raises the
 * same YFS10001 on a null result, but uses the getDistributionList template and the
 * listItemShipNode operation.
 */
public Document getDistributionList(YFSEnvironment env, Document inDoc)
{	
	cat.beginTimer("getDistributionList");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
		YFSContext ctx = getContext(env);
		String sInputDoc = "";
		YFCDocument outDoc = null;
		
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		if (null != inpDoc)
			sInputDoc = inpDoc.getString();
	
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getDistributionList", 
				inpDoc, 
				"listItemShipNode");
			
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"listItemShipNode", 
						inpDoc); 
		
		if (null == outDoc) 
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
 * Document form of the snapshot call. It rejects a document without a root, passes the whole root
 * element to the two-argument YFSInventorySnapshot.getInventorySnapShot, and parses the string
 * result into a Document.
 */
public Document getInventorySnapShot(YFSEnvironment env, Document inDoc)
{	
	cat.beginTimer("getInventorySnapShot");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try {
		YFCElement root = YFCDocument.getDocumentFor(inDoc).getDocumentElement();	
		if (null == root) {
			throw new YFCException();
		}
		String sShipString = root.getAttribute("ShipNode");
		if (YFCUtils.isVoid(sShipString)) {
			sShipString = root.getAttribute("ShipString");	
		}
		String sOrganizationCode = root.getAttribute("OrganizationCode","");
		String outGIVSnapShot = YFSInventorySnapshot.getInventorySnapShot(getContext(env), root);
		return YFCDocument.getDocumentFor(outGIVSnapShot).getDocument();
	}
	finally {
		cat.endTimer("getInventorySnapShot");
	}
}

/**
 * Delegates to a new YFSInventorySupplyManager and unwraps its result after the timer has been
 * closed.
 */
public Document getInventorySupply(YFSEnvironment env, Document inXMLDoc) 
{
	cat.beginTimer("APIImpl:getInventorySupply");

	YFSInventorySupplyManager oInvSupply = null;
	
	YFCDocument outXMLDoc = null;
	try 
	{
		oInvSupply = new YFSInventorySupplyManager();
		outXMLDoc =oInvSupply.getInventorySupply(getContext(env), YFCDocument.getDocumentFor(inXMLDoc));
	} 
	finally 
	{
		cat.endTimer("APIImpl:getInventorySupply");
    }
    return outXMLDoc.getDocument();
}

/**
 * Checks only that a root element exists, then wraps the DOM again for a new YFSGetLotList. A null
 * result is returned as null. This method does no verbose parameter logging.
 */
public Document getLotList(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("APIImpl:getLotList");
	try
	{
		YFCElement root = YFCDocument.getDocumentFor(inDoc).getDocumentElement();
		
		if (null == root)
			throw new YFCException();
		
		YFSGetLotList oGetLotList = new YFSGetLotList();
		YFCDocument outDoc = oGetLotList.getLotList(getContext(env), YFCDocument.getDocumentFor(inDoc));
		if (outDoc == null)
		{
			return null;
		}
		return outDoc.getDocument();		
	}
	finally
	{
		cat.endTimer("APIImpl:getLotList");
	}
}
 
/**
 * Reads pending cost adjustments through YFSInventoryCost. modifyReceiptCost and
 * postPendingAdjustments use the same class, each building its own instance per call.
 */
public Document getPendingAdjustments(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("getPendingAdjustments");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc));
		
	try 
	{
		YFCDocument outDoc = null;
		YFSInventoryCost oYFSInventoryCost = new YFSInventoryCost();
		outDoc = oYFSInventoryCost.getPendingAdjustments(getContext(env), YFCDocument.getDocumentFor(inDoc));
		
		return outDoc.getDocument();
	}	
	finally
	{
		cat.endTimer("getPendingAdjustments");		
	}
}	

/**
 * Text wrapper for getReservation, following the same parse, call and serialize pattern.
 */
public String getReservation(YFSEnvironment env, String inXML) 
{
	cat.beginTimer("getReservation-main");
	String outXML = null;
	
	try
	{
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" + 
					YFCLogUtil.toString(env) + ":" + inXML); 
		
		Document inDoc = YFCDocument.getDocumentFor(inXML).getDocument();
		
		Document outDoc = getReservation(env, inDoc);
		
		outXML = YFCDocument.getDocumentFor(outDoc).getString();
	}
	finally
	{
		if(YFCLogUtil.isTimerEnabled())
			cat.endTimer("getReservation-main");
	}

	return outXML;
	}

/**
 * YFSXMLAPI.getReservation is called with the input and the locale-tagged output only, in the same
 * three-argument shape as getATP. The output document is then returned.
 */
public Document getReservation(YFSEnvironment env, Document inDoc) 
{
	cat.beginTimer("getReservation");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = YFCDocument.createDocument();
		outDoc.setLocale(getContext(env).getYFCLocale());
		
		YFCDocument errDoc = YFCDocument.createDocument();
		
		YFSXMLAPI oXMLAPI = new YFSXMLAPI();
		oXMLAPI.getReservation(getContext(env), 
									YFCDocument.getDocumentFor(inDoc), 
									outDoc);
		
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("getReservation");
	}
}


/**
 * Delegates to a new YFSShipNodeInventory with the wrapped input and returns its result unwrapped.
 */
public Document getShipNodeInventory(YFSEnvironment env, Document inDoc) 
{
	cat.beginTimer("APIImpl:getShipNodeInventory");
		
	YFCDocument outDoc = null;

	try
	{
        YFSShipNodeInventory oShipNodeInv = new YFSShipNodeInventory();
		outDoc = oShipNodeInv.getShipNodeInventory(getContext(env),YFCDocument.getDocumentFor(inDoc));
        return outDoc.getDocument();
	}	
	finally
	{
		cat.endTimer("APIImpl:getShipNodeInventory");
	}

}

/**
 * Here the delegate creates and returns the output document itself. The context locale is
 * therefore applied after the call, on the returned document, rather than on a blank document
 * beforehand.
 */
public Document getSupplyDetails(YFSEnvironment env, Document inDoc)
{	
	cat.beginTimer("getSupplyDetails");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc)); 
		
	try
	{
		YFCDocument outDoc = null;
		YFSXMLAPI oXMLAPI = new YFSXMLAPI();
		outDoc = oXMLAPI.getSupplyDetails(getContext(env), YFCDocument.getDocumentFor(inDoc));
		outDoc.setLocale(getContext(env).getYFCLocale());
		
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("getSupplyDetails");		
	}
}	

/**
 * Updates item ship node records through the modifyItemShipNode entity operation. Like its create
 * and delete counterparts, it always returns null.
 */
public Document modifyDistribution(YFSEnvironment env, Document inDoc) 
{
	cat.beginTimer("modifyDistribution");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
		YCPEntityApi.getInstance().invoke(ctx, 
				"modifyItemShipNode", 
					inpDoc); 
						
		return null;
	}
	finally
	{
		cat.endTimer("modifyDistribution");		
	}
}


/**
 * Applies the receipt-cost change through a new YFSInventoryCost and always returns null. No
 * output document from the delegate is captured.
 */
public Document modifyReceiptCost(YFSEnvironment env, Document inDoc)
{	
	cat.beginTimer("modifyReceiptCost");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
		YFCDocument outDoc = null;
		YFSInventoryCost oYFSInventoryCost = new YFSInventoryCost();
		oYFSInventoryCost.modifyReceiptCost(getContext(env), YFCDocument.getDocumentFor(inDoc));
		
		return null;
	}	
	finally
	{
		cat.endTimer("modifyReceiptCost");		
	}
}	

/**
 * Posts pending cost adjustments through YFSInventoryCost. Like modifyReceiptCost, it gives back
 * no document.
 */
public Document postPendingAdjustments(YFSEnvironment env, Document inDoc)
{	
	cat.beginTimer("postPendingAdjustments");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
		YFCDocument outDoc = null;
		YFSInventoryCost oYFSInventoryCost = new YFSInventoryCost();
		oYFSInventoryCost.postPendingAdjustments(getContext(env), YFCDocument.getDocumentFor(inDoc));
		
		return null;
	}	
	finally
	{
		cat.endTimer("postPendingAdjustments");		
	}
}	

/**
 * Text wrapper for reserveItemInventory, with its own -main timer around the parse and serialize
 * steps.
 */
public String reserveItemInventory(YFSEnvironment env, String inXML)
{	
	cat.beginTimer("reserveItemInventory-main");
	String outXML = null;
	
	try
	{
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" + 
					YFCLogUtil.toString(env) + ":" + inXML); 
		
		Document inDoc = YFCDocument.getDocumentFor(inXML).getDocument();
		
		Document outDoc = reserveItemInventory(env, inDoc);
		
		outXML = YFCDocument.getDocumentFor(outDoc).getString();
	}
	finally
	{
		if(YFCLogUtil.isTimerEnabled())
			cat.endTimer("reserveItemInventory-main");
	}

	return outXML;
	}
	
/**
 * Similar to checkAvailability, except that YFSXMLAPI.reserveItemInventory takes one more
 * argument, the literal true, after the error document. Only the output document is returned.
 */
public Document reserveItemInventory(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("reserveItemInventory");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = YFCDocument.createDocument();
		outDoc.setLocale(getContext(env).getYFCLocale());
		
		YFCDocument errDoc = YFCDocument.createDocument();
		
		YFSXMLAPI oXMLAPI = new YFSXMLAPI();
		oXMLAPI.reserveItemInventory(getContext(env), 
									YFCDocument.getDocumentFor(inDoc), 
									outDoc, 
									errDoc,
									true);

		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("reserveItemInventory");		
	}
}

/**
 * Parses the text and runs the Document overload. Nothing is returned, since that overload always
 * yields null.
 */
public void updateFutureInventory(YFSEnvironment env, String inXML)
{
	cat.beginTimer("updateFutureInventory-main");

	try
	{
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" +
					YFCLogUtil.toString(env) + ":" + inXML);

		Document inDoc = YFCDocument.getDocumentFor(inXML).getDocument();
		updateFutureInventory(env, inDoc);
	}
	finally
	{
		if(YFCLogUtil.isTimerEnabled())
			cat.endTimer("updateFutureInventory-main");
	}
}

/**
 * Routes the update by organization. INVFactory.getInventoryUpdate is given the context and the
 * OrganizationCode of the input root, and the object it returns applies updateFutureInventory to
 * the full document. The method always returns null.
 */
public Document updateFutureInventory(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("updateFutureInventory");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));

	try
	{
		YFCDocument yfcDoc = YFCDocument.getDocumentFor(inDoc);
		YFSContext context = getContext(env);

		INVFactory.getInstance().getInventoryUpdate(context,
						yfcDoc.getDocumentElement().getAttribute("OrganizationCode"))
						.updateFutureInventory(context, yfcDoc);

		return null;
	}
	finally
	{
		cat.endTimer("updateFutureInventory");		
	}
}

/**
 * A template-driven list with no timer or verbose logging. It sets the getInventorySupplyTypeList
 * template for listInventorySupplyType, invokes that operation and unwraps the result.
 */
public Document getInventorySupplyTypeList(YFSEnvironment env, Document inDoc)
{	
		YFSContext ctx = getContext(env);
		YFCDocument outDoc = null;
		
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getInventorySupplyTypeList", 
				inpDoc, 
				"listInventorySupplyType");
			
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"listInventorySupplyType", 
						inpDoc); 
		return outDoc.getDocument();
}

/**
 * Same set-template-then-invoke flow for demand types, using the listInventoryDemandType entity
 * operation.
 */
public Document getInventoryDemandTypeList(YFSEnvironment env, Document inDoc)
{	
		YFSContext ctx = getContext(env);
		YFCDocument outDoc = null;
		
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getInventoryDemandTypeList", 
				inpDoc, 
				"listInventoryDemandType");
			
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"listInventoryDemandType", 
						inpDoc); 
		return outDoc.getDocument();
}
 
/**
 * Same flow again for inventory considerations, using the listInventoryConsiderations operation
 * and the template of the same API name.
 */
public Document getInventoryConsiderationsList(YFSEnvironment env, Document inDoc)
{	
		YFSContext ctx = getContext(env);
		YFCDocument outDoc = null;
		
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getInventoryConsiderationsList", 
				inpDoc, 
				"listInventoryConsiderations");
			
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"listInventoryConsiderations", 
						inpDoc); 
		return outDoc.getDocument();
}

/**
 * OwnerKey is optional, but when present it must match an organization in the context's cache,
 * otherwise INV80_036 is raised with the key. For example, an absent OwnerKey skips the lookup,
 * while an OwnerKey naming no known organization stops the call before any template is set.
 */
public Document getDistributionRuleList(YFSEnvironment env, Document inDoc)
{	
		YFSContext ctx = getContext(env);
		YFCDocument outDoc = null;
		
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
		YFCElement inElem = inpDoc.getDocumentElement();
		String sOwnerKey = inElem.getAttribute("OwnerKey");
		if (! YFCObject.isVoid(sOwnerKey))
		{
			YFS_Organization ownerOrg = YCPFactory.getCache(ctx).getOrganization(ctx, sOwnerKey);
			if (YFCObject.isVoid(ownerOrg))
			{
				YFCException e = new YFCException("INV80_036");
				e.setAttribute("OwnerKey", sOwnerKey);
				throw e;
			}
		}
		
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getDistributionRuleList", 
				inpDoc, 
				"listDistributionRule");
			
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"listDistributionRule", 
						inpDoc); 
		return outDoc.getDocument();
}

/**
 * Changes capacity only for those stored effective date ranges of a pool that contain the
 * database's current date. It reports back only those current ranges. The caller's input supplies
 * the pool key and the capacity values; the range boundaries come from the stored pool.
 */
public Document changeResourcePoolCapacity(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("changeResourcePoolCapacity");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		YFCDocument outDoc = null;
		YFCElement inputElement = inpDoc.getDocumentElement();
		
		if (null == inputElement)
		{
			throw new YFCException(); 
		}
		
		String sResPoolKey = null;
		sResPoolKey = inputElement.getAttribute("ResourcePoolKey");
		
		// ResourcePoolKey is mandatory. A void key raises INV10008 before any lookup happens.
		if (YFCCommon.isVoid(sResPoolKey)) {
			YFCException ye = new YFCException("INV10008");
			ye.setAttribute("ResourcePoolKey", sResPoolKey);
			throw ye;
		}
		
		// The details are fetched with a request holding only the pool key. The stored ranges, not
		// the caller's, therefore decide which periods are touched.
		YFCDocument inputForGetResPoolDetailsDoc =  YFCDocument.createDocument("ResourcePool");
		YFCElement inputForDetail = inputForGetResPoolDetailsDoc.getDocumentElement();
		inputForDetail.setAttribute("ResourcePoolKey", sResPoolKey);
		
		YFSContext ctx = getContext(env);
		
		INVGetResourcePoolDetails oGrp = new INVGetResourcePoolDetails();
		YFCDocument resPoolDetailsDoc = oGrp.getResourcePoolDetails(ctx, inputForDetail.getOwnerDocument());
		YFCElement resPoolDetailsEle = resPoolDetailsDoc.getDocumentElement();
		YFCElement eEffectiveDateRangesElem = resPoolDetailsEle.getChildElement("EffectiveDateRanges");
		
		
		// A pool with no EffectiveDateRanges element has nothing to change and raises INV10036,
		// with the key taken from the details reply.
		if(eEffectiveDateRangesElem == null){
			YFCException ex = new YFCException("INV10036");
			ex.setAttribute("ResourcePoolKey", resPoolDetailsEle.getAttribute("ResourcePoolKey"));
			throw ex;
		}
		
		INVManageResourcePool crp = new INVManageResourcePool();
		YFCIterable<YFCElement> i = eEffectiveDateRangesElem.getChildren();
		
		
		// Each stored range is tested on its own. If several contain today, change runs once per
		// matching range, and outDoc keeps only the last result.
		while (i.hasNext())
		{
			YFCElement eEffectiveDateRangeElem = (YFCElement) i.next();
			YDate sDate = eEffectiveDateRangeElem.getYDateAttribute("EffectiveStartDate");
			YDate eDate = eEffectiveDateRangeElem.getYDateAttribute("EffectiveEndDate");
			// Today is taken from the context's database date, not the server clock, and it is
			// re-read on every pass of the loop.
			YDate cDate = YDate.newDate(getContext(env).getDBDate().getTime());
			// Both bounds are inclusive. For example, with stored ranges day 1 to 10 and day 11 to
			// 20 and today being day 10, the first range matches because 10 is at least 1 and at
			// most 10. The second does not, because 10 is below 11.
			if((cDate.gte(sDate) && cDate.lte(eDate))){
				
				if (cat.isDebugEnabled())
					cat.debug("Current Date is within EffectiveDateRange");
				
				// The change request is rebuilt from scratch: the pool key plus one
				// EffectiveDateRange carrying the stored start and end dates. The caller cannot
				// move range boundaries through this API.
				YFCDocument chngResPoolInputToDelDoc = YFCDocument.createDocument("ResourcePool");
				YFCElement chngResPoolInputToDel = chngResPoolInputToDelDoc.getDocumentElement();
				chngResPoolInputToDel.setAttribute("ResourcePoolKey", sResPoolKey);
				
				YFCElement effDateRngs = chngResPoolInputToDelDoc.createElement("EffectiveDateRanges");
				YFCElement effDateRng = chngResPoolInputToDelDoc.createElement("EffectiveDateRange");
				effDateRng.setAttribute("EffectiveStartDate", sDate);
				effDateRng.setAttribute("EffectiveEndDate", eDate);
				// The capacity values always come from the first EffectiveDateRange of the
				// caller's input, whichever stored range is being changed. The input must
				// therefore contain EffectiveDateRanges, EffectiveDateRange and CapacitiesPerSlot
				// in that nesting.
				effDateRng.importNode(inputElement
					.getChildElement("EffectiveDateRanges")
					.getChildElement("EffectiveDateRange")
					.getChildElement("CapacitiesPerSlot"));
				effDateRngs.appendChild(effDateRng);
				chngResPoolInputToDel.appendChild(effDateRngs);
						
				
				// Uses the same INVManageResourcePool.change call as changeResourcePool. The pool
				// is updated once per matching range before its output is trimmed.
				outDoc = crp.change(ctx, chngResPoolInputToDelDoc);
				
				// Every range in the change output that does not contain today is removed from the
				// reply, so only current periods are reported to the caller.
				YFCElement effDtRngs = outDoc.getDocumentElement().getChildElement("EffectiveDateRanges");
				if(effDtRngs != null){
					YFCIterable<YFCElement> j = effDtRngs.getChildren();
										
					while (j.hasNext())
					{
						YFCElement eEffectiveDateRangeOutputElem = (YFCElement) j.next();
						YDate sODate = eEffectiveDateRangeOutputElem.getYDateAttribute("EffectiveStartDate");
						YDate eODate = eEffectiveDateRangeOutputElem.getYDateAttribute("EffectiveEndDate");
						if(!(cDate.gte(sODate) && cDate.lte(eODate))){								
							outDoc.getDocumentElement()
							.getChildElement("EffectiveDateRanges")
							.removeChild(eEffectiveDateRangeOutputElem);
						}
					}
				}
			}
		}
			
		// When no stored range contains today, no change is made and the caller gets null.
		if(outDoc == null)
			return null;
		return outDoc.getDocument();
	}	
	finally{
		cat.endTimer("changeResourcePoolCapacity");		
	}
}

/**
 * Requires a root element, then lets INVDataFilter.addFilter rewrite or replace it for the
 * getResourcePoolCapacity API. The query uses the owner document of the element that addFilter
 * returned, so anything the filter added is part of the request.
 */
public Document getResourcePoolCapacity(YFSEnvironment env, Document inDoc){
	cat.beginTimer("getResourcePoolCapacity");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		YFCElement root = inpDoc.getDocumentElement();
		
		if (null == root)
			throw new YFCException(); 
			
			root = INVDataFilter.addFilter(ctx, root ,"getResourcePoolCapacity");
					
			INVGetResourcePoolCapacity oResPoolCap = new INVGetResourcePoolCapacity();
			YFCDocument outDoc = oResPoolCap.getResourcePoolCapacity(ctx, root.getOwnerDocument());
			
			return outDoc.getDocument();
			
		}
		finally{
			cat.endTimer("getResourcePoolCapacity");		
		}
	}

	/**
	 * Rejects a document without a root, then passes the root's owner document to a new
	 * INVGetResourcePoolList. A null result is returned as null.
	 */
	public Document getResourcePoolList(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("APIImpl:getResourcePoolList");
		try
		{
			YFCElement root = YFCDocument.getDocumentFor(inDoc).getDocumentElement();
			
			if (null == root)
				throw new YFCException();
			INVGetResourcePoolList oGetResourcePoolList = new INVGetResourcePoolList();
			YFCDocument outDoc = oGetResourcePoolList.getResourcePoolList(getContext(env), root.getOwnerDocument());
			if (outDoc == null)
			{
				return null;
			}
			return outDoc.getDocument();
			
		}
		finally
		{
			cat.endTimer("APIImpl:getResourcePoolList");
		}
	}

	/**
	 * Creates a pool through INVManageResourcePool.create and returns its output, or null when the
	 * delegate returns none.
	 */
	public Document createResourcePool(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("createResourcePool");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" +
					YFCLogUtil.toString(env) + ":" +
					YFCLogUtil.toString(inDoc));
			
		try 
		{
			YFSContext ctx = getContext(env);
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
					
			INVManageResourcePool crp = new INVManageResourcePool();
			YFCDocument outDoc = crp.create(ctx, inpDoc);
	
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
	 * Same flow as createResourcePool, but calls INVManageResourcePool.change.
	 * changeResourcePoolCapacity relies on this same change call for its per-range updates.
	 */
	public Document changeResourcePool(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("createResourcePool");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" +
					YFCLogUtil.toString(env) + ":" +
					YFCLogUtil.toString(inDoc));
			
		try 
		{
			YFSContext ctx = getContext(env);
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
					
			INVManageResourcePool crp = new INVManageResourcePool();
			YFCDocument outDoc = crp.change(ctx, inpDoc);
	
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
	 * Returns pool details from a new INVGetResourcePoolDetails. changeResourcePoolCapacity also
	 * calls this class to read stored ranges before changing them.
	 */
	public Document getResourcePoolDetails(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("getResourcePoolDetails");
		if (cat.isVerboseEnabled())
			cat.verbose("Parameters:" + 
					YFCLogUtil.toString(env) + ":" + 
					YFCLogUtil.toString(inDoc)); 
		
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
	 * Applies capacity overrides through INVOverrideResourcePoolCapacity.change, which is a
	 * different class from the INVManageResourcePool used for regular changes.
	 */
	public Document overrideResourcePoolCapacity(YFSEnvironment env, Document inDoc)
	{
		cat.beginTimer("overrideResourcePoolCapacity");
	
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(inDoc));
	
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
 * Hands a wrapped input to a new YFSGlobalSerialManager and returns its list. A null result is
 * returned as null.
 */
public Document getSerialList(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("getSerialList");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = null;
		
		if(inDoc!=null)
		inpDoc = YFCDocument.getDocumentFor(inDoc);
			
		YFSGlobalSerialManager oSerialManager = new YFSGlobalSerialManager();
		YFCDocument outDoc = oSerialManager.getSerialList(getContext(env), YFCDocument.getDocumentFor(inDoc));
		
		if(outDoc == null)
			return null;
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("getSerialList");		
	}	
}

/**
 * Every method obtains its context here. An environment that is a YFSContext comes back as the
 * same object, cast, and any other environment yields null.
 */
private YFSContext getContext(YFSEnvironment env)
{
	if(env instanceof YFSContext)
		return (YFSContext)env;
	
	return null;
}

/**
 * Node control changes go to the INVInventoryNodeControlManagerImpl singleton. The method always
 * returns null.
 */
public Document manageInventoryNodeControl(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("manageInventoryNodeControl");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);

        INVInventoryNodeControlManagerImpl.getInstance().manageInventoryNodeControl(ctx, inpDoc);

        return null;
    }
    finally {
        cat.endTimer("manageInventoryNodeControl");
    }
}
/**
 * The endpoint already returns a DOM Document, so unlike most methods here no YFCDocument
 * unwrapping is needed.
 */
public Document getInventoryNodeControlList(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("getInventoryNodeControlList");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
        return NodeControlEndpoints.getInventoryNodeControlList(ctx, inpDoc);
	} 
	finally
	{
		cat.endTimer("getInventoryNodeControlList");		
	}
}

/**
 * Create, modify and delete of cost factor groups share one YFSManageCostFactorGroup method. They
 * are told apart only by the operation word passed as the third argument: create here, modify and
 * delete in the two methods further down.
 */
public Document createCostFactorGroup(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("createCostFactorGroup");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outXMLDoc = null;
		
        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
		YFSManageCostFactorGroup oCFGManager = new YFSManageCostFactorGroup();
		outXMLDoc = oCFGManager.manageCostFactorGroup(ctx, inpDoc, "create");

		return outXMLDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("createCostFactorGroup");		
	}
}
/**
 * Delegates cost updates to a new YFSUpdateInventoryCost and returns its output unwrapped.
 */
public Document updateInventoryCost(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("updateInventoryCost");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outXMLDoc = null;

        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
		YFSUpdateInventoryCost oUpdateInventoryCost = new YFSUpdateInventoryCost();
		outXMLDoc = oUpdateInventoryCost.updateInventoryCost(ctx, inpDoc);

		return outXMLDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("updateInventoryCost");		
	}
}

/**
 * Loads node-level cost through a new YFSLoadInventoryNodeCost and returns its document.
 */
public Document loadInventoryNodeCost(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("loadInventoryNodeCost");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outXMLDoc = null;

        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
		YFSLoadInventoryNodeCost oLoadInventoryNodeCost = new YFSLoadInventoryNodeCost();
		outXMLDoc = oLoadInventoryNodeCost.loadInventoryNodeCost(ctx, inpDoc);

		return outXMLDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("loadInventoryNodeCost");		
	}
}

/**
 * Reads cost through a new YFSGetInventoryCost, which sits in the same costing package as the
 * update and load delegates.
 */
public Document getInventoryCost(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("getInventoryCost");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outXMLDoc = null;

        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
		YFSGetInventoryCost oGetInventoryCost = new YFSGetInventoryCost();
		outXMLDoc = oGetInventoryCost.getInventoryCost(ctx, inpDoc);

		return outXMLDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("getInventoryCost");		
	}
}

/**
 * Passes modify as the operation word to the shared cost factor group manager.
 */
public Document modifyCostFactorGroup(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("modifyCostFactorGroup");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outXMLDoc = null;

        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
		YFSManageCostFactorGroup oCFGManager = new YFSManageCostFactorGroup();
		outXMLDoc = oCFGManager.manageCostFactorGroup(ctx, inpDoc, "modify");

		return outXMLDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("modifyCostFactorGroup");		
	}
}

/**
 * Passes delete as the operation word, and returns whatever document the manager produces for that
 * operation.
 */
public Document deleteCostFactorGroup(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("deleteCostFactorGroup");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outXMLDoc = null;

        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
		YFSManageCostFactorGroup oCFGManager = new YFSManageCostFactorGroup();
		outXMLDoc = oCFGManager.manageCostFactorGroup(ctx, inpDoc, "delete");

		return outXMLDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("deleteCostFactorGroup");		
	}
}

/**
 * Creates one activity record through the static
 * YFS_Inventory_ActivityImpl.createInventoryActivity and returns its output unwrapped.
 */
public Document createInventoryActivity(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("createInventoryActivity");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
				
		YFCDocument outDoc = YFS_Inventory_ActivityImpl.createInventoryActivity(ctx, inpDoc);
	
		return outDoc.getDocument();
	}
	finally
	{
		cat.endTimer("createInventoryActivity");		
	}	
}
/**
 * createInventoryActivityList - API to create Inventory Activity List.
 */
public Document createInventoryActivityList(YFSEnvironment env,
		Document inDoc) {
	// The raw DOM goes to INVInventoryActivityManager without a YFCDocument wrapper, and its
	// Document result is returned unchanged.
	cat.beginTimer("createInventoryActivityList");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + YFCLogUtil.toString(env) + ":"
			+ YFCLogUtil.toString(inDoc));
	try {
		
		YFSContext ctx = getContext(env);
		INVInventoryActivityManager oInvActMgr = new INVInventoryActivityManager();
		Document outDoc = oInvActMgr.createInventoryActivityList(ctx, inDoc);
		return outDoc;
	} finally {
		cat.endTimer("createInventoryActivityList");
	}
}

/**
 * Creates or updates monitor rules through the entity API after checking the two required key
 * attributes.
 */
public Document manageInventoryMonitorRule(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("manageInventoryMonitorRule");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try 
	{
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		YFCDocument outDoc;
		
		YFCElement root = inpDoc.getDocumentElement();
		String sOrg = root.getAttribute("OrganizationCode");
		String sMonitorRule = root.getAttribute("InventoryMonitorRule");
		// If either OrganizationCode or InventoryMonitorRule is void, YFS10364 is raised carrying
		// both values, so the caller can see which one was missing.
		if (YFCCommon.isVoid(sOrg) || YFCCommon.isVoid(sMonitorRule))
		{
			YFCException ex = new YFCException("YFS10364");
			ex.setAttribute("InventoryMonitorRule", sMonitorRule);
			ex.setAttribute("OrganizationCode", sOrg);
			throw ex;
		}
		
		// The API template for manageInventoryMonitorRule is fetched, and its root is passed
		// explicitly to invoke, which runs the plural manageInventoryMonitorRules operation. No
		// entity template is set on the context in this method.
		YFCDocument docTemplate = YCPTemplateManager.getInstance().getAPITemplate(ctx, 
				"manageInventoryMonitorRule", inpDoc, null); 
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"manageInventoryMonitorRules", inpDoc, docTemplate.getDocumentElement());
						
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("manageInventoryMonitorRule");		
	}	
}

/**
 * Deletes monitor rules through the deleteInventoryMonitorRules entity operation and always
 * returns null.
 */
public Document deleteInventoryMonitorRule(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("deleteInventoryMonitorRule");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
		
	try 
	{
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			

		YCPEntityApi.getInstance().invoke(ctx, 
				"deleteInventoryMonitorRules", 
						inpDoc); 
						
		return null;
	}
	finally
	{
		cat.endTimer("deleteInventoryMonitorRule");		
	}
}
/**
 * Loads mismatch data through a new INVManageInventoryMismatch and returns its output.
 */
public Document loadInventoryMismatch(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("loadInventoryMismatch");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;

        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			
		INVManageInventoryMismatch oMrgInvMismatch = new INVManageInventoryMismatch();
		outDoc = oMrgInvMismatch.loadInventoryMismatch(ctx, inpDoc);

		return outDoc.getDocument();
	}
	finally
	{
		cat.endTimer("loadInventoryMismatch");
	}
	
}
/**
 * Uses the same INVManageInventoryMismatch class as loadInventoryMismatch, but with a separate
 * instance and the syncLoadedInventory method.
 */
public Document syncLoadedInventory(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("syncLoadedInventory");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;

        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			
		INVManageInventoryMismatch oMrgInvMismatch = new INVManageInventoryMismatch();
		outDoc = oMrgInvMismatch.syncLoadedInventory(ctx, inpDoc);
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("syncLoadedInventory");		
	}
}

/**
 * Reads service resource capacity through a new INVGetServiceResourceCapacity and unwraps its
 * output.
 */
public Document getServiceResourceCapacity(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("getServiceResourceCapacity");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		
        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			
		INVGetServiceResourceCapacity oGetResCap = new INVGetServiceResourceCapacity();
		outDoc = oGetResCap.getServiceResourceCapacity(ctx, inpDoc);
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("getServiceResourceCapacity");		
	}
}
	
/**
 * Creates or changes capacity reservations through a new INVManageCapacityReservation.
 */
public Document manageCapacityReservation(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("manageCapacityReservation");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		
        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			
		INVManageCapacityReservation oMrgCapRes= new INVManageCapacityReservation();
		outDoc = oMrgCapRes.manageCapacityReservation(ctx, inpDoc);
	
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("manageCapacityReservation");		
	}
}

/**
 * Lists resource pool consumption details through a new INVGetResourcePoolConsumptionDetailsList.
 */
public Document getResourcePoolConsumptionDetailsList(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("getResourcePoolConsumptionDetailsList");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		
        YFSContext ctx = getContext(env);
        YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
	INVGetResourcePoolConsumptionDetailsList oGetConsmptnDtlsList= new INVGetResourcePoolConsumptionDetailsList();
	outDoc = oGetConsmptnDtlsList.getResourcePoolConsumptionDetailsList(ctx, inpDoc);

		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("getResourcePoolConsumptionDetailsList");		
	}
}																			

public Document processAvailabilitySnapShot(YFSEnvironment env, Document inDoc) {
	 cat.beginTimer("processAvailabilitySnapShot");
     if(cat.isVerboseEnabled())
	 	cat.verbose("Parameters:" + 
			   YFCLogUtil.toString(env) + ":" + 
		   YFCLogUtil.toString(inDoc)); 

    try
    {
	YFSContext ctx = getContext(env);
	
	// call the API
	YFSProcessAvailabilitySnapshot snapPro = new YFSProcessAvailabilitySnapshot();
	// The snapshot processor takes the document as serialized text, so the DOM is converted with
	// getString before the call.
	snapPro.processAvailabilitySnapShot(ctx, YFCDocument.getDocumentFor(inDoc).getString());
	
	// the call does not return any output document. So return null.
	return null;
    }
    finally
    {
	cat.endTimer("processAvailabilitySnapShot");
    }
}
/**
 * A template-driven list with no timer. OrganizationKey is required on the root; a void value
 * raises INV10008 before the template is set or the listServiceSlotGroup operation runs.
 */
public Document getServiceSlotGroupList(YFSEnvironment env,Document inDoc)
{
		YFSContext ctx = getContext(env);
		YFCDocument outDoc = null;
		
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		YFCElement rootNode = null;
		rootNode = inpDoc.getDocumentElement();
		if (YFCCommon.isVoid(rootNode.getAttribute("OrganizationKey"))) {
			YFCException ye = new YFCException("INV10008");
			ye.setAttribute("OrganizationKey", rootNode.getAttribute("OrganizationKey"));
			throw ye;
		}
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getServiceSlotGroupList", 
				inpDoc, 
				"listServiceSlotGroup");
			
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"listServiceSlotGroup", 
						inpDoc); 
		return outDoc.getDocument();
}
	
/**
 * Delegates to a new INVManageServiceResource. A null output is returned as null rather than
 * unwrapped.
 */
public Document manageServiceResource(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("manageServiceResource");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		INVManageServiceResource oMngServiceRes = new INVManageServiceResource();
		outDoc = oMngServiceRes.manageServiceResource(ctx, inpDoc);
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
 * Same shape as manageServiceResource, but for resource assignments through
 * INVManageServiceResourceAssignments.
 */
public Document manageServiceResourceAssignments(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("manageServiceResourceAssignments");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		INVManageServiceResourceAssignments oMngServiceResAssn = new INVManageServiceResourceAssignments();
		outDoc = oMngServiceResAssn.manageServiceResourceAssignments(ctx, inpDoc);
		if(outDoc==null)
		return null;
		else
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("manageServiceResourceAssignments");		
	}
}

/**
 * Registers the getInventoryReservationList template for listInventoryReservation, then invokes
 * that operation and returns its result.
 */
public Document getInventoryReservationList(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("getInventoryReservationList");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getInventoryReservationList", 
				inpDoc, 
				"listInventoryReservation");
			
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"listInventoryReservation", 
						inpDoc); 
		
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("getInventoryReservationList");		
	}

}
/**
 * Same set-then-invoke pattern for monitor rules, using the listInventoryMonitorRules operation.
 */
public Document getInventoryMonitorRulesList(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("getInventoryMonitorRulesList");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getInventoryMonitorRulesList", 
				inpDoc, 
				"listInventoryMonitorRules");
			
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"listInventoryMonitorRules", 
						inpDoc); 
		
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("getInventoryMonitorRulesList");		
	}	
}
/**
 * Calls the static INVInventoryAuditSummary.getInventoryAuditSummary, and unwraps the result after
 * the timer has been closed.
 */
public Document getInventoryAuditSummary(YFSEnvironment env, Document inXMLDoc) 
{
	cat.beginTimer("APIImpl:getInventoryAuditSummary");

	INVInventoryAuditSummary inAuditSummary = null;
	
	YFCDocument outXMLDoc = null;
	try 
	{
		inAuditSummary = new INVInventoryAuditSummary();
		outXMLDoc = INVInventoryAuditSummary.getInventoryAuditSummary(getContext(env),YFCDocument.getDocumentFor(inXMLDoc));
	} 
	finally 
	{
		cat.endTimer("APIImpl:getInventoryAuditSummary");
    }
    return outXMLDoc.getDocument();
}

/**
 * Routed like updateFutureInventory: INVFactory supplies the handler for the input root's
 * OrganizationCode, and that handler performs the transfer. The method always returns null. Its
 * timer is named transferInvOwnership rather than after the method.
 */
public Document transferInventoryOwnership(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("transferInvOwnership");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" +
				YFCLogUtil.toString(env) + ":" +
				YFCLogUtil.toString(inDoc));
	try
	{
		YFCDocument yfcDoc = YFCDocument.getDocumentFor(inDoc);
		YFSContext context = getContext(env);
		INVFactory.getInstance().getInventoryUpdate(context,
				yfcDoc.getDocumentElement().getAttribute("OrganizationCode"))
				.transferInventoryOwnership(context, yfcDoc);
		return null;
	}
	finally
	{
		cat.endTimer("transferInvOwnership");
	}
}
/**
 * A template-driven list with no timer or verbose logging. It sets the template, invokes
 * listInventoryOwnershipTransferRecord and unwraps the result.
 */
public Document getInventoryOwnershipTransferRecordList(YFSEnvironment env, Document inDoc)
{
	YFSContext ctx = getContext(env);
	YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
	
	YCPTemplateManager.getInstance().setEntityTemplate(
			ctx, 
			"getInventoryOwnershipTransferRecordList", 
			inpDoc, 
			"listInventoryOwnershipTransferRecord");
		
	YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx, 
			"listInventoryOwnershipTransferRecord", 
					inpDoc); 
	
	return outDoc.getDocument();

}

public Document getSerialNumbers(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("getSerialNumbers");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		INVSerialSequenceManager oMngSerialSequence = new INVSerialSequenceManager();
		// Sets throwerror to false on the input root, and then hands the root element itself, not
		// the document, to INVSerialSequenceManager. generateSerialNumbers below passes its root
		// without setting this attribute.
		inpDoc.getDocumentElement().setAttribute("throwerror", false);
		outDoc = oMngSerialSequence.getSerialNumbers(ctx, 
							inpDoc.getDocumentElement());
		// A null output from the sequence manager is returned as null rather than unwrapped.
		if(outDoc==null)
		return null;
		else
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("getSerialNumbers");		
	}
}

/**
 * Also passes the root element to INVSerialSequenceManager, but calls generateSerialNumbers and
 * leaves the input attributes as the caller sent them.
 */
public Document generateSerialNumbers(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("generateSerialNumbers");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		INVSerialSequenceManager oMngSerialSequence = new INVSerialSequenceManager();
		outDoc = oMngSerialSequence.generateSerialNumbers(ctx, 
							inpDoc.getDocumentElement());
		if(outDoc==null)
		return null;
		else
		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("generateSerialNumbers");		
	}
}

/**
 * Registers the getItemStatusRulesList template for listItemStatusRules and returns the invoke
 * result.
 */
public Document getItemStatusRulesList(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("getItemStatusRulesList");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getItemStatusRulesList", 
				inpDoc, 
				"listItemStatusRules");
			
		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
				"listItemStatusRules", 
						inpDoc); 
		return outDoc.getDocument();
		
	}
	finally 
	{
		cat.endTimer("getItemStatusRulesList");		
	}	
}

public Document manageItemStatusRules(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("manageItemStatusRules");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
	
		// The template name and the entity operation name are both manageItemStatusRules here,
		// unlike the list methods, where the two names differ.
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"manageItemStatusRules", 
				inpDoc, 
				"manageItemStatusRules");
			
			outDoc = YCPEntityApi.getInstance().invoke(ctx, 
					"manageItemStatusRules", 
							inpDoc); 
			// The entity operation has already run at this point, so a Delete still takes effect;
			// only its output is withheld. For Operation Delete the caller gets null. Any other
			// Operation value, or none, returns the invoke result.
			if(!YFCCommon.isVoid(inpDoc))
			{
				YFCElement inEle =inpDoc.getDocumentElement();
				if((!YFCCommon.isVoid(inEle)) && YFCCommon.equals(inEle.getAttribute("Operation"), "Delete")) 
				{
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
 * Lists ATP rules after registering the getATPRulesList template for the listAtpRules operation.
 */
public Document getATPRulesList(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("getATPRulesList");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getATPRulesList", 
				inpDoc, 
				"listAtpRules");
			
			// The explicit cast of null selects the invoke overload that takes an output template
			// element, and passes none. The template registered on the context just before is the
			// only template supplied.
			outDoc = YCPEntityApi.getInstance().invoke(ctx, 
					"listAtpRules", 
										inpDoc, (YFCElement)null); 
			return outDoc.getDocument();
		
	}
	finally 
	{
		cat.endTimer("getATPRulesList");		
	}	
}

/**
 * Same as getATPRulesList, but for cost factor groups through the listCostFactorGroup operation.
 */
public Document getCostFactorGroupList(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("getCostFactorGroupList");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"getCostFactorGroupList", 
				inpDoc, 
				"listCostFactorGroup");
			
			outDoc = YCPEntityApi.getInstance().invoke(ctx, 
					"listCostFactorGroup", 
										inpDoc, (YFCElement)null); 
			return outDoc.getDocument();
		
	}
	finally 
	{
		cat.endTimer("getCostFactorGroupList");		
	}	

}

/**
 * Same flow as manageItemStatusRules, using the manageDistributionRule template and operation.
 */
public Document manageDistributionRule(YFSEnvironment env,Document inDoc)
{
	cat.beginTimer("manageDistributionRule");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = null;
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		
		YCPTemplateManager.getInstance().setEntityTemplate(
				ctx, 
				"manageDistributionRule", 
				inpDoc, 
				"manageDistributionRule");
			
			outDoc = YCPEntityApi.getInstance().invoke(ctx, 
					"manageDistributionRule", 
							inpDoc); 
			// As with item status rules, the rule is already deleted when Operation is Delete; the
			// method then returns null instead of the invoke output.
			if(!YFCCommon.isVoid(inpDoc))
			{
				YFCElement inEle =inpDoc.getDocumentElement();
				if((!YFCCommon.isVoid(inEle)) && YFCCommon.equals(inEle.getAttribute("Operation"), "Delete")) 
				{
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
/**
 * Text wrapper for reserveItemInventoryList. It parses, calls the Document overload and serializes
 * the output document.
 */
public String reserveItemInventoryList(YFSEnvironment env, String inXML)
{	
	cat.beginTimer("reserveItemInventoryList-main");
	String outXML = null;
	
	try
	{
		if(cat.isVerboseEnabled())
			cat.verbose("Parameters:" + 
					YFCLogUtil.toString(env) + ":" + inXML); 
		
		Document inDoc = YFCDocument.getDocumentFor(inXML).getDocument();
		
		Document outDoc = reserveItemInventoryList(env, inDoc);
		
		outXML = YFCDocument.getDocumentFor(outDoc).getString();
	}
	finally
	{
		if(YFCLogUtil.isTimerEnabled())
			cat.endTimer("reserveItemInventoryList-main");
	}

	return outXML;
	}
public Document reserveItemInventoryList(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("reserveItemInventoryList");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(inDoc)); 
	
	try
	{
		YFCDocument outDoc = YFCDocument.createDocument();
		outDoc.setLocale(getContext(env).getYFCLocale());
		
		YFCDocument errDoc = YFCDocument.createDocument();
		
		YFSXMLAPI oXMLAPI = new YFSXMLAPI();
		// ThrowException is set to N directly on the caller's DOM element before wrapping. The
		// caller's own Document is therefore changed, and any ThrowException value it carried is
		// overwritten.
		inDoc.getDocumentElement().setAttribute("ThrowException", "N");
		// Like the single-item reservation, the delegate fills the locale-tagged output and an
		// error document, and only the output is returned.
		oXMLAPI.reserveItemInventoryList(getContext(env), 
									YFCDocument.getDocumentFor(inDoc), 
									outDoc, 
									errDoc);

		return outDoc.getDocument();
	}
	finally 
	{
		cat.endTimer("reserveItemInventoryList");		
	}
}


/**
 * Delegates to a new YFSInventoryAlertsList and returns its output unwrapped.
 */
public Document getInventoryAlertsList(YFSEnvironment env,Document pInXML) 
{
	cat.beginTimer("APIImpl:getInventoryAlertsList");

	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + 
				YFCLogUtil.toString(pInXML)); 
    try {
		YFSInventoryAlertsList  oInventoryAlertList = null;
		oInventoryAlertList = new YFSInventoryAlertsList();
		YFCDocument inXMLDocument = null;
		YFCDocument outXMLDocument = null;
		inXMLDocument = YFCDocument.getDocumentFor(pInXML);
		outXMLDocument = oInventoryAlertList.getInventoryAlertsList(getContext(env),inXMLDocument);
			
		return outXMLDocument.getDocument();
    }		finally{ 
		cat.endTimer("APIImpl:getInventoryAlertsList");
    }
}
	
/**
 * Unlike the other String entry points, this overload parses the text itself and returns a
 * Document rather than XML text. It shares its timer name with the Document overload.
 */
public Document getInventoryAlertsList(YFSEnvironment env,String pInXML){
	cat.beginTimer("APIImpl:getInventoryAlertsList");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
			YFCLogUtil.toString(env) + ":" + pInXML); 
	try{
		YFSInventoryAlertsList  oInventoryAlertList = null;
		oInventoryAlertList = new YFSInventoryAlertsList();
		YFCDocument outXMLDocument = null;
		YFCDocument inXMLDocument = YFCDocument.getDocumentFor(pInXML);
		outXMLDocument = oInventoryAlertList.getInventoryAlertsList(getContext(env),inXMLDocument);
		return outXMLDocument.getDocument();
	}finally{ 
		cat.endTimer("APIImpl:getInventoryAlertsList");
    }
}

/**
 * The raw Document goes to INVInventoryVelocityManager unwrapped. The verbose log concatenates the
 * document object directly instead of formatting it with YFCLogUtil.
 */
public Document getItemNodeVelocityList(YFSEnvironment env, Document doc)
{
	cat.beginTimer("APIImpl:getItemNodeVelocityList");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
				YFCLogUtil.toString(env) + ":" + doc); 
	try{
		INVInventoryVelocityManager oInvVelMgr = null;
		oInvVelMgr = new INVInventoryVelocityManager();
		return oInvVelMgr.getItemNodeVelocityList(getContext(env),doc);
	}finally{ 
		cat.endTimer("APIImpl:getItemNodeVelocityList");
	}

}

/**
 * Calls the manager's manageItemNodeVelocities method with the raw Document and returns its
 * Document result unchanged.
 */
public Document manageItemNodeVelocity(YFSEnvironment env,Document doc)
{
	cat.beginTimer("manageItemNodeVelocity");
	if(cat.isVerboseEnabled())
		cat.verbose("Parameters:" + 
			YFCLogUtil.toString(env) + ":" + YFCLogUtil.toString(doc)); 

	Document outdoc;
	try{
		YFSContext ctx = getContext(env);
		INVInventoryVelocityManager oInvVelMgr = null;
		oInvVelMgr = new INVInventoryVelocityManager();

		outdoc = oInvVelMgr.manageItemNodeVelocities(ctx,doc);

		return outdoc;

	}finally{ 
		cat.endTimer("manageItemNodeVelocity");
	}
}



/**
 * Manages node cost records through the entity API after checking that the root carries both
 * OrganizationCode and Node.
 */
public Document manageNodeCost(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("manageNodeCost ");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +	YFCLogUtil.toString(env) + ":" 
				+ YFCLogUtil.toString(inDoc));
	
	Document outDoc;
	try {
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		YFCElement inElem = inpDoc.getDocumentElement();
		String orgCode = inElem.getAttribute("OrganizationCode");
		String nodeCode = inElem.getAttribute("Node");


		/**
		 * Validate the input: both the organization code and the node are required.
		 */
		if(orgCode == null || nodeCode == null)
		{
			YFCException ex  = new YFCException("YFS10364");
			throw ex;
		}

		YFS_Organization org = YCPFactory.getInstance().getOrganization(ctx, orgCode);
		YFS_Organization node = YCPFactory.getInstance().getOrganization(ctx, nodeCode);


		YCPTemplateManager tempMngr = YCPTemplateManager.getInstance();

		// The API template for manageNodeCost supplies the output template element passed to
		// invoke, and the entity template of the same name is also registered on the context. Both
		// steps come before the invoke.
		YFCElement outTemp = tempMngr.getAPITemplate(ctx, "manageNodeCost", inpDoc, null).getDocumentElement();

		YCPTemplateManager.getInstance().setEntityTemplate(ctx, "manageNodeCost", inpDoc, 
		"manageNodeCost");

		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
		"manageNodeCost", inpDoc, outTemp).getDocument();


	}
	finally 
	{
		cat.endTimer("manageNodeCost");
	}
	// outDoc is returned after the finally block. It is definitely assigned here, because any
	// exception in the try leaves the method before reaching this point.
	return outDoc;

}


/**
 * Registers the getNodeCostList template for listNodeCost and returns the unwrapped invoke result.
 */
public Document getNodeCostList(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("getNodeCostList ");

	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +	YFCLogUtil.toString(env) + ":" 
                + YFCLogUtil.toString(inDoc));

	Document outDoc;
	try {

		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);

		YCPTemplateManager.getInstance().setEntityTemplate(
		ctx,"getNodeCostList", inpDoc, "listNodeCost");

		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
		"listNodeCost", inpDoc).getDocument();


	}
	finally 
	{
		cat.endTimer("getNodeCostList");		
	}
	return outDoc;
}

/**
 * Checks the organization key and the shape of the slot list, confirms that the organization
 * exists, and then runs the manageServiceSlotGroup entity operation with an explicit output
 * template.
 */
public Document manageServiceSlotGroup(YFSEnvironment env, Document inDoc)
{
	cat.beginTimer("manageServiceSlotGroup ");
	if (cat.isVerboseEnabled())
		cat.verbose("Parameters:" +	YFCLogUtil.toString(env) + ":" 
				+ YFCLogUtil.toString(inDoc));
	
	Document outDoc;
	try {
		YFSContext ctx = getContext(env);
		YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
		YFCElement inElem = inpDoc.getDocumentElement();
		String orgCode = inElem.getAttribute("OrganizationKey");
		
		/**
		 * Validate the input: the organization key is required.
		 */
		if(orgCode == null)
		{
			YFCException ex  = new YFCException("YFS10364");
			ex.setAttribute("OrganizationKey", orgCode);
			throw ex;
		}
		
		
		
		// Slot validation runs before the organization lookup. With a ServiceSlotList, every
		// ServiceSlot must have both StartTime and EndTime, otherwise YFS10364 reports that slot's
		// key, description and times. Without a list, only Operation Delete is accepted, and any
		// other Operation value, or none, raises YFS10363.
		YFCElement serviceSlotListElem = inElem.getChildElement("ServiceSlotList");
		String operationAttr = inElem.getAttribute("Operation");
		if(!YFCCommon.isVoid(serviceSlotListElem)){
			
		for(YFCElement serviceSlotElm : serviceSlotListElem.getElementsByTagName("ServiceSlot")){
			// A slot passes when neither time is void, which is the empty first branch. For
			// example, StartTime set and EndTime void makes the inner test true; the negation then
			// fails and the else branch raises.
			if(! (YFCObject.isVoid(serviceSlotElm.getAttribute("StartTime")) || YFCObject.isVoid(serviceSlotElm.getAttribute("EndTime")))){
				
			}
			else{
				YFCException ex = new YFCException("YFS10364");
				ex.setAttribute("ServiceSlotKey", serviceSlotElm.getAttribute("ServiceSlotKey"));
				ex.setAttribute("ServiceSlotDesc", serviceSlotElm.getAttribute("ServiceSlotDesc"));
				ex.setAttribute("StartTime", serviceSlotElm.getAttribute("StartTime"));
				ex.setAttribute("EndTime", serviceSlotElm.getAttribute("EndTime"));
				throw ex;
			}
		}
		}
		else if (operationAttr!=null){
			if(operationAttr.equals("Delete")){
			}
			else{
				YFCException ex = new YFCException("YFS10363");
				ex.setAttribute("Error Message: ", "No ServiceSlots Specified");
				throw ex;
			}
		}
		else{
				YFCException ex = new YFCException("YFS10363");
				ex.setAttribute("Error Message: ", "No ServiceSlots Specified");
				throw ex;
		}
		
		// The OrganizationKey value is resolved through the context's organization cache. An
		// unknown key raises INV80_036 before any template work, the same check
		// getDistributionRuleList applies to OwnerKey.
		YFS_Organization checkOrg = YCPFactory.getCache(ctx).getOrganization(ctx, orgCode);
		if (YFCObject.isVoid(checkOrg))
		{
			YFCException e = new YFCException("INV80_036");
			e.setAttribute("OrganizationKey", orgCode);
			throw e;
		}
		
		
		YCPTemplateManager tempMngr = YCPTemplateManager.getInstance();

		// As in manageNodeCost, the API template's root becomes the output template for invoke,
		// and the entity template is also registered on the context first.
		YFCElement outTemp = tempMngr.getAPITemplate(ctx, "manageServiceSlotGroup", inpDoc, null).getDocumentElement();

		YCPTemplateManager.getInstance().setEntityTemplate(ctx, "manageServiceSlotGroup", inpDoc, 
		"manageServiceSlotGroup");

		outDoc = YCPEntityApi.getInstance().invoke(ctx, 
		"manageServiceSlotGroup", inpDoc, outTemp).getDocument();


	}
	finally 
	{
		cat.endTimer("manageServiceSlotGroup");
	}
	return outDoc;

}
}

/*
 * Serves two XML APIs over item node velocity records: one lists records fetched through
 * InventoryEndpoints, and the other applies creates, updates and deletes from an input document.
 * For the manage call, input elements become records, either existing ones or new ones.
 * processVelocities saves each record and moves deletions into the instance's velocitiesToDelete
 * set. postProcessVelocities removes that set in one bulk call, and getOutputXML renders the
 * records that remain. Each step wraps its work in beginTimer/endTimer on the class log category.
 */
package com.pelmevel.inv.business.inventory.velocity;

import com.pelmevel.inv.business.inventory.db.endpoint.InventoryEndpoints;
import com.pelmevel.shared.dbclasses.YFS_Item_Node_VelocityDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item_Node_Velocity;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSObject;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

public class INVInventoryVelocityManager 
{
	private static YFCLogCategory cat = YFCLogCategory.instance(INVInventoryVelocityManager.class);
	
	/**
	 * A null document fails with YFS10363. Otherwise the root element goes straight to the
	 * endpoint as the query input, and the results are rendered through the
	 * getItemNodeVelocityList template.
	 */
	public Document getItemNodeVelocityList(YFSEnvironment oEnv, Document inDoc) 
	{
		// The timer is closed in finally, so it ends even when validation or the query throws.
		cat.beginTimer("getItemNodeVelocityList");
		
		try 
		{
			if(inDoc == null) 
			{
				throw new YFCException("YFS10363");
			}
	

			YFCElement eRoot = (YFCDocument.getDocumentFor(inDoc)).getDocumentElement();
			YFSContext oCtx = (YFSContext)oEnv;
			if (cat.isDebugEnabled()) { cat.debug("API input is: " + eRoot.toString()); }

			Iterable<YFS_Item_Node_Velocity> oList = InventoryEndpoints.getItemNodeVelocityList(oCtx, eRoot);

			YFCDocument docOutXML = getVelocitiesOutputXML(oCtx, oList);
			return docOutXML.getDocument();
		}
		finally	
		{
			cat.endTimer("getItemNodeVelocityList");
		}	   
	}

	
	/**
	 * Order matters: processVelocities fills the delete set that postProcessVelocities empties
	 * into the database. It also removes deleted records from colVelocities, so the response lists
	 * only saved records.
	 */
	public Document manageItemNodeVelocities(YFSEnvironment oEnv, Document inDoc)
	{
		cat.beginTimer("manageItemNodeVelocities");

		try 
		{
			if(inDoc == null) 
			{
				throw new YFCException("YFS10363");
			}

			YFCElement eRoot = (YFCDocument.getDocumentFor(inDoc)).getDocumentElement();  
			YFSContext oCtx = (YFSContext)oEnv;
 
			if (cat.isDebugEnabled()) { cat.debug("API input is: " + eRoot.toString()); }
 
			List<YFS_Item_Node_Velocity> colVelocities = getListOfVelocitiesFromInput(oCtx, eRoot);
 
			processVelocities(oCtx, colVelocities);
			postProcessVelocities(oCtx);

			return getOutputXML(oCtx, colVelocities, inDoc).getDocument();
		}
		finally	{
			cat.endTimer("manageItemNodeVelocities");
		}
	}
   
   
	private List<YFS_Item_Node_Velocity> getListOfVelocitiesFromInput(YFSContext oCtx, YFCElement eRootElem) 
	{
		cat.beginTimer("getListOfVelocitiesFromInput");
		
		try 
		{
	
			List<YFS_Item_Node_Velocity> colItemNodeVelocityList = new ArrayList<YFS_Item_Node_Velocity>(); 
			YFCIterable children = eRootElem.getChildren();
			
			while (children.hasNext()) 
			{
				YFCElement eItemNodeVelocity = (YFCElement)children.next();
	
				if (cat.isVerboseEnabled()) { cat.verbose("eItemNodeVelocity is:" + eItemNodeVelocity.toString());}
				
				// Children with any other tag are skipped without error, so an input with no
				// matching children yields an empty list and nothing is saved.
				if (!YFCCommon.equals(eItemNodeVelocity.getTagName(), YFS_Item_Node_VelocityDBHome.getInstance().getXMLName())) 
				{
					continue;
				}
	
				// The stored record is looked up first so that readXML updates it in place; a miss
				// means a new record unless the element asks for Delete.
				YFS_Item_Node_Velocity oItemNodeVelocity = getExistingItemNodeVelocity(oCtx, eItemNodeVelocity);
	
				if (YFCObject.isVoid(oItemNodeVelocity)) 
				{
					// Deleting a record that does not exist is rejected with YFS10001, carrying
					// the operation and the offending element as attributes.
					if ( YFCCommon.equals(eItemNodeVelocity.getAttribute("Operation"), "Delete")) 
					{
						YFCException oEx = new YFCException("YFS10001");    
						oEx.setAttribute("Operation", eItemNodeVelocity.getAttribute("Operation"));
						oEx.setAttribute(YFS_Item_Node_VelocityDBHome.getInstance().getXMLName(), eItemNodeVelocity.toString());
						throw oEx;
					}
					if (YFCLogUtil.isVerboseEnabled()) { cat.verbose("Creating a new item node velocity.");}
					oItemNodeVelocity = YFS_Item_Node_Velocity.newInstance(oCtx);
				}
	
				// Applies the element's attributes onto the fetched or new record; for a Delete of
				// an existing record, the data attributes were already stripped by
				// getExistingItemNodeVelocity.
				oItemNodeVelocity.readXML(eItemNodeVelocity);
				
				if (YFCLogUtil.isVerboseEnabled()) { 
					cat.verbose("Adding to list. Key|InvItemKey|ShipNodeKey|Date|MinDemand|MaxDemand::" + 
							oItemNodeVelocity.getItem_Node_Velocity_Key() + "|" +
							oItemNodeVelocity.getInventory_Item_Key() + "|" +
							oItemNodeVelocity.getShip_Node() + "|" +
							oItemNodeVelocity.getVelocity_Date() + "|" +
							oItemNodeVelocity.getQuantity_In_Min_Window() + "|" +
							oItemNodeVelocity.getQuantity_In_Max_Window());
				}		 
				colItemNodeVelocityList.add(oItemNodeVelocity);
			}
	
			return colItemNodeVelocityList;
		}
		finally	
		{
			cat.endTimer("getListOfVelocitiesFromInput");
		}
	}
   
	/**
	 * Resolves the key through the transaction cache from the nested InventoryItem element's
	 * organization, item ID, unit of measure and product class; returns null when no item is
	 * found.
	 */
	private String getItemInventoryKey(YFSContext oCtx, YFCElement invVelocityElem) {
	
		YFCElement invItemElem = (YFCElement)invVelocityElem.getChildElement("InventoryItem");
		INVTransactionCache cache = INVFactory.getCache(oCtx);
		
		String sOrganizationCode = invItemElem.getAttribute("InventoryOrganizationCode");
		String sItemId = invItemElem.getAttribute("ItemID");
		String sUOM = invItemElem.getAttribute("UnitOfMeasure"); 
		String sProductClass = invItemElem.getAttribute("ProductClass");
		
		YFS_Inventory_Item oInvItem = cache.getInventoryItem(oCtx, sItemId, sUOM, sProductClass, sOrganizationCode);
		
		if(oInvItem == null)
			return null;
		cat.debug("retrieved inventory item: " + oInvItem.getInventory_Item_Key());
		return oInvItem.getInventory_Item_Key();
	}

   private YFS_Item_Node_Velocity getExistingItemNodeVelocity(YFSContext oCtx, YFCElement eItemNodeVelocity) {
	   cat.beginTimer("getExistingItemNodeVelocity");
		
	   try 
	   {
		   // When the caller gives no InventoryItemKey, it is derived from the InventoryItem child
		   // and written back onto the element before the element is passed to selectWithKey.
		   if(YFSObject.isVoid(eItemNodeVelocity.getAttribute("InventoryItemKey")))
		   	   {
			   eItemNodeVelocity.setAttribute("InventoryItemKey", getItemInventoryKey(oCtx, eItemNodeVelocity));
		   }
		   
		   
		   
		   YFS_Item_Node_Velocity oItemNodeVelocity = YFS_Item_Node_VelocityDBHome.getInstance().selectWithKey(oCtx, eItemNodeVelocity);
		   
		   if (oItemNodeVelocity != null) 
		   {
			   if (YFCObject.equals(eItemNodeVelocity.getAttribute("Operation"), "Delete")) 
			   {
				   // For a Delete of an existing record, these data attributes are removed from
				   // the input element, so only the remaining ones, such as Operation, are applied
				   // when readXML runs on the fetched record.
				   eItemNodeVelocity.removeAttribute("InventoryItemKey");
		           eItemNodeVelocity.removeAttribute("ShipNode");
		           eItemNodeVelocity.removeAttribute("VelocityDate");
		           eItemNodeVelocity.removeAttribute("QuantityInMaxWindow");
		           eItemNodeVelocity.removeAttribute("QuantityInMinWindow");
			   	}
		   	   return oItemNodeVelocity;
		   	}
		   else 
		   {
	       	cat.verbose("Cannot find exising velocity. Returning null.");
	       	return null;
		   }
	   }
	   finally	
       {
    	   cat.endTimer("getExistingItemNodeVelocity");
       }
   }
   
	// Bulk-deletes the velocities collected for deletion.
	public void postProcessVelocities(YFSContext ctx)
	{
		cat.beginTimer("postProcessVelocities");
 
		try 
		{
			// The endpoint call is skipped when nothing was queued; this method does not clear the
			// set itself.
			if (!velocitiesToDelete.isEmpty()) 
			{
				InventoryEndpoints.deleteVelocitiesNoTran(ctx, velocitiesToDelete);
			}  
		}
		finally	
		{
			cat.endTimer("postProcessVelocities");
		}
	}

	/**
	 * Uses an explicit iterator so deletions can leave the list in place. Records whose DB action
	 * is Delete are queued for the bulk delete, and every other record is saved one by one. With
	 * three records, one marked Delete, two are saved and the returned list holds those two.
	 */
	private List<YFS_Item_Node_Velocity> processVelocities(YFSContext oCtx,List<YFS_Item_Node_Velocity> colVelocityList) 
	{
		cat.beginTimer("processVelocities");
		
		try 
		{
			if (cat.isVerboseEnabled()) cat.verbose("colVelocityList.size(): " + colVelocityList.size());
			
			Iterator<YFS_Item_Node_Velocity> oItemVelIter = colVelocityList.iterator();
		 
			while(oItemVelIter.hasNext()) 
			{
				YFS_Item_Node_Velocity oItemNodeVel = (YFS_Item_Node_Velocity)oItemVelIter.next();
		     
				if (YFCObject.equals(oItemNodeVel.getDBAction(), "Delete")) 
				{
					if (cat.isSqldebugEnabled()) { cat.sqldebug("Delete Item_Node_Velocity " + oItemNodeVel.getItem_Node_Velocity_Key()); }
		   			addVelocityToDelete( oCtx, oItemNodeVel);
		       		oItemVelIter.remove();
		   			continue;
				}		 
				
				if (cat.isDebugEnabled()) cat.debug("Manage Item_Node_Velocity " + oItemNodeVel.getInventory_Item_Key() + "/" + oItemNodeVel.getShip_Node() + " " + oItemNodeVel.getVelocity_Date());
				InventoryEndpoints.manageVelocityNoTran(oCtx, oItemNodeVel);
				
		 	}
		
			return colVelocityList;
		}
		finally 
		{
	    	cat.endTimer("processVelocities");
		}
	}
 

	/**
	 * Because the queue is a set, adding the same object twice queues it once; the record's cache
	 * is then cleared.
	 */
	private void addVelocityToDelete(YFSContext ctx, YFS_Item_Node_Velocity oItemVel)
	{
		cat.debug("mass process: deleteItemNodeVelocity");
		velocitiesToDelete.add(oItemVel);
		oItemVel.clearCache();
	}
 
	   
	/**
	 * The manageItemNodeVelocity template is looked up with the input document, and a missing
	 * template fails with YFS10379. Each record is written through the template's ItemNodeVelocity
	 * child, so the template decides which attributes appear.
	 */
	private YFCDocument getOutputXML(YFSContext oEnv,
			List<YFS_Item_Node_Velocity> colVelocityList, Document inDoc) {
		cat.beginTimer("getOutputXML");
		
		try {
			YFCDocument iDoc = YFCDocument.getDocumentFor(inDoc);
	
			YFCDocument outDoc = YFCDocument.createDocument("ItemNodeVelocities");
			YFCElement eOutElem = outDoc.getDocumentElement();
			
			YFCDocument oTemplate = null;
			
			oTemplate = YCPTemplateManager.getInstance().getAPITemplate(oEnv,
					"manageItemNodeVelocity", iDoc, null);
			
			if (oTemplate == null){
				throw new YFCException("YFS10379",
						"manageItemNodeVelocity");
			}
			
			YFCElement eItemVel = oTemplate.getDocumentElement().getChildElement("ItemNodeVelocity");
			
			Iterator<YFS_Item_Node_Velocity> i = colVelocityList.iterator();
	
			while (i.hasNext()) {
				YFS_Item_Node_Velocity oItemNodeVel = (YFS_Item_Node_Velocity) i
						.next();
	
				YFCElement eItemNodeVel = oItemNodeVel.getXML(outDoc, eItemVel, "ItemNodeVelocity");
	
				eOutElem.appendChild(eItemNodeVel);
			}
	
			return outDoc;
		}
		finally 
		{
	    	cat.endTimer("getOutputXML");
		}
	}
   
	/**
	 * Unlike getOutputXML, this copies each record element into the output with importNode rather
	 * than appendChild.
	 */
	private YFCDocument getVelocitiesOutputXML(YFSContext oEnv, Iterable<YFS_Item_Node_Velocity> colVelocities) {
		cat.beginTimer("getVelocitiesOutputXML");
		
		try {
			YFCDocument oTemplate = YCPTemplateManager.getInstance().getAPITemplate( oEnv, "getItemNodeVelocityList", null, null);
			if (oTemplate== null) {
				throw new YFCException("YFS10379", "getItemNodeVelocityList");
			}
			YFCElement templateRootNode = (YFCElement)oTemplate.getDocumentElement();
			YFCElement templateVelocity = null;
			if(templateRootNode != null) {
				templateVelocity = (YFCElement)templateRootNode.getChildElement("ItemNodeVelocity");
			}
			YFCDocument outDoc = YFCDocument.createDocument("ItemNodeVelocities");
			YFCElement eOutElem = outDoc.getDocumentElement();
	   
			Iterator<YFS_Item_Node_Velocity> i = colVelocities.iterator();

			while(i.hasNext()) {
				YFS_Item_Node_Velocity oItemNodeVel = (YFS_Item_Node_Velocity)i.next();
				YFCElement eItemNodeVel = oItemNodeVel.getXML(outDoc,templateVelocity,"ItemNodeVelocity");
				eOutElem.importNode(eItemNodeVel);
			}
	    
			// The count is written only when the template root carries TotalNumberOfRecords; it is
			// the number of child nodes under the output root, so 3 records give 3.
			if(templateRootNode.hasAttribute("TotalNumberOfRecords")){
				eOutElem.setAttribute("TotalNumberOfRecords", eOutElem.getChildNodes().getLength());
			}
			return outDoc;
		}
		finally {
			cat.endTimer("getVelocitiesOutputXML");
		}
	}
   
	/**
	 * Shared by every call on this manager instance; filled by addVelocityToDelete and passed to
	 * the bulk delete by postProcessVelocities.
	 */
	private Set<YFS_Item_Node_Velocity> velocitiesToDelete = new HashSet<YFS_Item_Node_Velocity>(); 
}

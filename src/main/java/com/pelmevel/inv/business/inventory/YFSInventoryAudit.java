/*
 * Answers an inventory audit query: it takes an InventoryAudit request element, turns its
 * organization and item attributes into an inventory main struct, reads matching audit records,
 * and renders them as an InventoryAudits document shaped by the API template.
 * processInventoryAudit runs the steps in a fixed order: validate, read the struct, load the
 * template, query, then build XML. The steps pass state through instance fields. _rootNode holds
 * the request for every step, and totalNumberRequired and maximumNumberOfRecords carry the count
 * request from the template to the query and on to the output.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_AuditDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Audit;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.page.YFCDBPageManager;
import com.pelmevel.yfc.dblayer.page.YFCPageData;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class YFSInventoryAudit implements YFSErrors,YFSConsts,YFSAPILiterals {

	/**
	 * Class-wide logger; readFromDb uses it to record the pagination input.
	 */
	private static YFCLogCategory cat =
		YFCLogCategory.instance(YFSInventoryAudit.class);

	/**
	 * Set by each getInventoryAudit call and read by every later step. getWhereClause also writes
	 * InventoryItemKey and InventoryOrganizationCode onto it, so the caller's input document gains
	 * these attributes.
	 */
	private YFCElement _rootNode=null;
	
	/**
	 * Set to true only by getTemplateElement, and nothing in this class sets it back to false.
	 */
	private boolean totalNumberRequired=false;
	/**
	 * Total matching audit count from countWithWhere, written out as TotalNumberOfRecords.
	 */
	private int maximumNumberOfRecords =0;

	
	
	/**
	 * Builds a context for a test user, parses a request file, prints the resulting document and
	 * commits the context.
	 */
	public static void main( String[] args ) throws Exception {
		YFSContext oEnv = null;		
    	oEnv = new YCPContext("testuser", "testuser");
		YFCDocument doc = null;
		File x =new File("D:/6.0/Inventory/XML/getInventoryAudit.xml");
		
                 FileReader xml= new FileReader(x);
                 
		doc = YFCDocument.parse(xml);
		
		YFSInventoryAudit xx = new YFSInventoryAudit();
		
		YFCDocument outDoc =xx.getInventoryAudit(oEnv,doc);
		System.out.println(outDoc.getString());

		
		oEnv.commit();

	}


	/**
	 * Returns null without querying when the input document has no root element.
	 */
	public YFCDocument getInventoryAudit(YFSContext oEnv, YFCDocument inDoc){
		YFCDocument oDoc = null;
		_rootNode =inDoc.getDocumentElement();
		
		if(_rootNode!=null){			 
			oDoc = processInventoryAudit(oEnv);		
		}	
		return oDoc;
	}


	 private YFCDocument processInventoryAudit(YFSContext oEnv)
	 {
		 // The output document takes its locale from the context.
		 YFCDocument oDoc =YFCDocument.createDocument(); oDoc.setLocale(oEnv.getYFCLocale());	
		 validateInputDocument(oEnv);
		 YFS_INVENTORY_MAIN_STRUCT oInv = readInventoryStruct(oEnv);
		 // Must run before readFromDb, because it sets totalNumberRequired, which readFromDb
		 // checks to decide whether to count.
		 YFCElement templateElement = getTemplateElement(oEnv);
		
		 // Only the paginated path fills this document. Otherwise it keeps a bare Page root, and
		 // getInventoryAuditXML finds no PageData in it.
		 YFCDocument oPageDataDoc = YFCDocument.createDocument("Page");
		 List colInvAuditList = readFromDb(oEnv, oInv,oPageDataDoc);		
		 getInventoryAuditXML(oEnv, oInv, oDoc, colInvAuditList,templateElement,oPageDataDoc);				 
		 return oDoc;
	 }


	/**
	 * Accepts only an element root named InventoryAudit; anything else raises an error carrying
	 * both the expected and the received root names.
	 */
	private void validateInputDocument(YFSContext oEnv)  {
		// node type 1 is an element node
		if(_rootNode.getNodeType() == 1
				&& YFCUtils.equals(_rootNode.getTagName(),"InventoryAudit"))
			return;
		YFCException ex = new YFCException("YFS10013");
		ex.setAttribute("Expected Root Node","InventoryAudit");
		ex.setAttribute("Received Root Node",_rootNode.getTagName());
		throw ex;
	}
	
	
	private List readFromDb(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument oPageDataDoc) 
	{
		// A missing or zero MaximumRecords becomes 500, so MaximumRecords="20" lists at most 20
		// rows. The cap applies only to the non-paginated branch.
		int iMaxRecords = _rootNode.getIntAttribute("MaximumRecords");
		if(iMaxRecords == 0) {	
			iMaxRecords = 500;	
		} 	
		PLTQueryBuilder bldr = getWhereClause(oEnv,oInv, true);		
		List colInvAuditList = new ArrayList();		
		YFCElement eOrderBy = null;
		
		// With IgnoreOrdering="Y", eOrderBy stays null and the plain listWithWhere without an
		// order clause is used.
		if(!YFCCommon.equals("Y", _rootNode.getAttribute("IgnoreOrdering"))) {
			eOrderBy =_rootNode.getChildElement("OrderBy");
			if(eOrderBy == null) {					 
				eOrderBy = getDefaultAuditListOrderBy();	
			}
		}
 		YFCElement ePageInfoElem = _rootNode.getChildElement("Paginate");	
 		
 		// When the builder holds no conditions, nothing is queried or counted, and an empty list
 		// is returned.
 		if(bldr.hasQueryAdded()) {		
 			
 			// A Paginate child switches to page-based retrieval: getPage fills the list, and the
 			// page summary is formed under oPageDataDoc's root.
 			if(ePageInfoElem != null) {
 				cat.debug("Calling getPage with Page information: " + ePageInfoElem.getString());
 							
 				YFCPageData oPageData = YFCDBPageManager.getPage(oEnv,		
 						YFS_Inventory_AuditDBHome.getInstance(),					
 						colInvAuditList,								
 						bldr,										
 						ePageInfoElem,								
 						eOrderBy,									
 						null);										
 				if(oPageData != null ) {
 					YFCElement ePageDataRoot = oPageDataDoc.getDocumentElement();
 					YFCDBPageManager.formPageOutput(oEnv,oPageData, oPageDataDoc,ePageDataRoot);
 				}		
 			} else {
 				if(eOrderBy==null){
 					YFS_Inventory_AuditDBHome.getInstance().listWithWhere(oEnv, bldr, colInvAuditList, iMaxRecords); 
 				}else{
 					YFS_Inventory_AuditDBHome.getInstance().listWithWhere(oEnv, bldr, 
 						        			((YFS_Inventory_AuditDBHome)
 						        			   YFS_Inventory_AuditDBHome.getInstance()).getOrderByClause(eOrderBy), 
 						        			colInvAuditList, iMaxRecords);
 				}
 			}
 			// The count runs on a freshly built where clause after the listing builder has been
 			// cleared.
 			if(totalNumberRequired)
 			{
 				bldr.clear();				
 				bldr = getWhereClause(oEnv,oInv, false);							
 				maximumNumberOfRecords = YFS_Inventory_AuditDBHome.getInstance().countWithWhere(oEnv,bldr);
 			}
 		}

		return colInvAuditList;
	}


	/**
	 * Default sort: by InventoryItemKey, then by InventoryAuditKey descending, so audits of the
	 * same item come out together.
	 */
	private YFCElement getDefaultAuditListOrderBy() {
		YFCDocument oDoc = YFCDocument.createDocument("OrderBy");
		YFCElement eRoot = oDoc.getDocumentElement();
		YFCElement eAttr = eRoot.createChild("Attribute");
		eAttr.setAttribute("Name","InventoryItemKey");		
		YFCElement eAttr2 = eRoot.createChild("Attribute");
		eAttr2.setAttribute("Name","InventoryAuditKey");
		eAttr2.setAttribute("Desc","Y");
		
		return eRoot;
	}


	/**
	 * OrganizationCode is mandatory. A blank value raises an error, and so does a code with no
	 * organization row. Item details are loaded only when ItemID is given.
	 */
	private YFS_INVENTORY_MAIN_STRUCT readInventoryStruct(YFSContext oEnv){
		String itemId	=	_rootNode.getAttribute("ItemID");
		String uom	=	_rootNode.getAttribute("UnitOfMeasure");
		String prodClass	=	_rootNode.getAttribute("ProductClass");
		String sSegment	=	_rootNode.getAttribute("Segment");
		String sSegmentType	=	_rootNode.getAttribute("SegmentType");
		String shipNodeKey ="";
		YDate reqShipDate	=	null;	
		String orgCode	=	_rootNode.getAttribute("OrganizationCode");
		
		if(YFCUtils.isVoid(orgCode))
		{			
			YFCException ex = new YFCException("YFS10435"); 
			ex.setAttribute("OrganizationCode", orgCode); 
			throw ex;			
		}
					
		// Ship node is passed as an empty string and the requested ship date as null, so the
		// struct is not tied to a node or date.
		YFS_INVENTORY_MAIN_STRUCT oInv = YFSAvailabilityManagerImpl.getInstance().getInvMainStruct(oEnv,							
				itemId,							
				uom,							
				prodClass,							
				sSegment,							
				sSegmentType,
				shipNodeKey,							
				reqShipDate,							
				orgCode,							
				null,
				orgCode,								
				null);
	
		YFS_Organization oOrg =YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, orgCode) ;
		if(oOrg ==null)											
		{												
			YFCException ex = new YFCException("YFS10395");											
			ex.setAttribute("OrganizationCode", orgCode);
			throw ex;											
		}												
		// Stored so that getWhereClause can read the organization's inventory organization code.
		oInv.oOrganization = oOrg;	
		
		// The tag number is copied from the request onto the struct.
		oInv.sTagNumber=_rootNode.getAttribute("TagNumber");


		if(!YFCUtils.isVoid(itemId))
		    YFSAvailabilityManagerImpl.getInstance().setItemDetails(oEnv, oInv);
			
		return oInv;
	}
	
	/**
	 * Copies the resolved inventory item key and inventory organization code onto the request root
	 * before handing that root to getWhereClausePS.
	 */
	private PLTQueryBuilder getWhereClause(YFSContext oEnv,YFS_INVENTORY_MAIN_STRUCT oInv, boolean bAppendOrderBy)
	{				
		PLTQueryBuilder qBldr	= new PLTQueryBuilder(YFS_Inventory_AuditDBHome.getInstance());
		_rootNode.setAttribute("InventoryItemKey", oInv.sInventoryItemKey);
		_rootNode.setAttribute("InventoryOrganizationCode", oInv.oOrganization.getInventory_Organization_Code());
		PLTQueryBuilder bldrWC = ((YFS_Inventory_AuditDBHome)YFS_Inventory_AuditDBHome.getInstance()).getWhereClausePS(_rootNode);
		// Conditions are appended only when present, which is what hasQueryAdded in readFromDb
		// tests.
		if (bldrWC.hasQueryAdded())
		{
			qBldr.appendQueryBuilder(bldrWC);						
		}
		return qBldr;	
	}

	/**
	 * Raises an error when no template exists for getInventoryAudit. Returns the first
	 * InventoryAudit element in the template, or null.
	 */
	private YFCElement getTemplateElement(YFSContext oEnv)
	{
		String apiName = "getInventoryAudit";
		YFCDocument tplDoc =YCPTemplateManager.getInstance().getTemplateDocument(oEnv,apiName,_rootNode.getOwnerDocument());
		if (tplDoc == null)
			throw new YFCException("YFS10379",apiName);
	
		YFCElement templateAuditsNode = tplDoc.getDocumentElement();
		if (templateAuditsNode != null)
		{
			// A TotalNumberOfRecords attribute on the template root is the only trigger for the
			// extra count query.
			if (templateAuditsNode.hasAttribute("TotalNumberOfRecords"))
			{
				totalNumberRequired=true;
			}
		}
		YFCNodeList templateNodeList = templateAuditsNode==null ? null : templateAuditsNode.getElementsByTagName("InventoryAudit");
		YFCElement auditTemplateNode = templateNodeList==null ? null : (YFCElement)templateNodeList.item(0);
		return auditTemplateNode;
	}


	/**
	 * Creates the InventoryAudits root, adds page data and the total when they apply, then appends
	 * one element per audit record.
	 */
	private void getInventoryAuditXML(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, YFCDocument oDoc,	List colInvAuditList, YFCElement auditTemplateNode, YFCDocument oPageDataDoc){

		YFCElement auditsElm = oDoc.createElement("InventoryAudits");
		oDoc.appendChild(auditsElm);
		
		// PageData exists only when readFromDb took the paginated branch.
		if(oPageDataDoc != null && oPageDataDoc.getDocumentElement() != null) {
			YFCElement ePageData = oPageDataDoc.getDocumentElement().getChildElement("PageData");
			if(ePageData != null){
				auditsElm.importNode(ePageData);
			}
		}
		if(totalNumberRequired) {
			auditsElm.setAttribute("TotalNumberOfRecords",maximumNumberOfRecords);
		}
		
		if(colInvAuditList != null )
		{
			String		sLastInvItemKey = ""; String sCurrInvItemKey="";
			for(int i=0; i<colInvAuditList.size(); i++)			
			{
				
				//check iteminfo exists for each auditelm or each itemkey	
				YFS_Inventory_Audit	oInvAudit = (YFS_Inventory_Audit) colInvAuditList.get(i);
				sCurrInvItemKey =  oInvAudit.getInventory_Item_Key();	
				YFCElement invAuditNode = oInvAudit.getXML(oDoc,auditTemplateNode);
				YFS_Inventory_Item oInvItem ;
				YFS_Item oItem;
				
				if(invAuditNode!=null){
					
					YFCElement oItemElm = null;
					// Item XML is built only when the audit template contains an Item child.
					YFCElement templateItem = auditTemplateNode.getChildElement("Item");
					if(!YFCUtils.equals(sLastInvItemKey, sCurrInvItemKey) && templateItem !=null)
					{
						// When the inventory item is found, the struct's item ID, product class,
						// unit of measure and organization code are replaced with its values
						// before the item details are reloaded.
						oInvItem = (YFS_Inventory_Item) YFS_Inventory_ItemDBHome.getInstance().selectWithPK(oEnv, oInvAudit.getInventory_Item_Key());
					
                        if(oInvItem !=null) {

    						oInv.sItemId = oInvItem.getItem_Id();
    						oInv.sProductClass=oInvItem.getProduct_Class();
    						oInv.sUOM=oInvItem.getUom();
    						oInv.sOrganizationCode=oInvItem.getOrganization_Code();	
    						
    						YFSAvailabilityManagerImpl.getInstance().setItemDetails(oEnv, oInv);
                        }

					}		

					if(templateItem !=null) {
						oItem = oInv.oItem;
						
						if (oItem != null) {
							oItemElm = oItem.getXML(oDoc,templateItem);
							// ProductClass is taken from the struct, which holds the inventory
							// item's product class, rather than from the item record's XML.
							oItemElm.setAttribute("ProductClass",oInv.sProductClass);
							invAuditNode.appendChild(oItemElm);
						}
					}
				}
				auditsElm.appendChild(invAuditNode);
			}
		}
	}
}

/*
 * Creates inventory activity records, either for one item or in bulk for every inventory item the
 * organization stocks at a node. createInventoryActivity validates the input first and then takes
 * one of three paths. The bulk path builds and runs a single INSERT ... SELECT through
 * massInsertForInvItemsAtNode and getWhereClause, and returns a bare ApiSuccess document. The item
 * paths insert one record for a node, or one per node of a distribution rule, and render them with
 * getOutputXML and getInvActXML using the API output template. The stored processed flag is "F"
 * only when the caller passes "F", and "N" otherwise.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_SupplyDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Supply_AddnlDBHome;
import com.pelmevel.shared.dbi.YFSRealTimeMonitorJob;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.shared.ysc.util.YSCMultiSchemaHelper;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides being the activity entity, the class holds the createInventoryActivity API logic in
 * static methods.
 */
public class YFS_Inventory_ActivityImpl extends YFS_Inventory_Activity implements YFSRealTimeMonitorJob
{
	/**
	 * Used only by the bulk path, for SQL debug logging and timing of the insert.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Inventory_ActivityImpl.class.getName());
	/** api createInventoryActivity **/
	public static YFCDocument createInventoryActivity(YFSContext oEnv, YFCDocument oInDoc)
	{
		// Validation runs before any attribute is read, because it rejects a missing document or
		// root and checks the attributes each mode requires.
		validateInput(oEnv, oInDoc);

		YFCElement root = oInDoc.getDocumentElement();
		String sOrganizationCode = root.getAttribute("OrganizationCode");
		String sItemId = root.getAttribute("ItemID");
		String sUOM = root.getAttribute("UnitOfMeasure");
		String sProductClass = root.getAttribute("ProductClass");
		String sProcessedFlag = root.getAttribute("ProcessedFlag");
		String sNode = root.getAttribute("Node");
		String sDistributionRuleID = root.getAttribute("DistributionRuleId");

		YFCDocument outDoc = null;
		// When CreateForInvItemsAtNode is true, ItemID, UnitOfMeasure, ProductClass and
		// DistributionRuleId are ignored and the bulk result is returned directly; outDoc is still
		// null when it is passed.
		if (root.getBooleanAttribute("CreateForInvItemsAtNode")) {
			return massInsertForInvItemsAtNode(oEnv, sOrganizationCode, sNode, sProcessedFlag, outDoc);
		}
		
		// The item is looked up through the inventory cache by all four identifying attributes; a
		// missing item raises YFS10437 carrying those values.
		YFS_Inventory_Item oInvItem = 
			INVFactory.getCache(oEnv).getInventoryItem(oEnv, sItemId, sUOM, sProductClass, sOrganizationCode);
		if (oInvItem == null) {
			YFCException ex = new YFCException("YFS10437");
			ex.setAttribute("OrganizationCode", sOrganizationCode);
			ex.setAttribute("ItemID", sItemId);
			ex.setAttribute("UnitOfMeasure", sUOM);
			ex.setAttribute("ProductClass", sProductClass);
			throw ex;
		}

		// The rule fans out only when Node is blank; if both a rule and a node are given, the
		// single-node branch below runs instead.
		if (!YFCCommon.isVoid(sDistributionRuleID) && YFCCommon.isVoid(sNode)) {
			// Distribution Rule is specified, and node is not specified.
			// Insert a Inv Act record for each of the node in the DR

			YFSSourcingStruct oSourcingStruct = 
				INVFactory.getCache(oEnv).getSourcingStructForDistributionRuleForMonitoring(oEnv, oInvItem.getOrganization_Code(), 
					sDistributionRuleID, oInvItem.getItem_Id(), oInvItem.getUom(), 
					oInvItem.getProduct_Class(), oInvItem.getOrganization_Code());

			// Internal and external sourced node keys are merged in a set, so a node in both lists
			// gets one record; a rule with no nodes inserts nothing and yields an empty
			// InventoryActivityList.
			Set colNodesInNodeLevelDistr = new HashSet();
			colNodesInNodeLevelDistr.addAll(oSourcingStruct.getInternalSourcedShipNodeKeys());
			colNodesInNodeLevelDistr.addAll(oSourcingStruct.getExternalSourcedShipNodeKeys());

			List colInvActList = new ArrayList();
			Iterator i = colNodesInNodeLevelDistr.iterator();
			while(i.hasNext()) {
				String sTmpNode = (String) i.next();
				
				YFS_Inventory_Activity oInvAct = YFS_Inventory_Activity.newInstance(oEnv);
				oInvAct.setInventory_Item_Key(oInvItem.getInventory_Item_Key());
				oInvAct.setNode_Key(sTmpNode);
				if (YFCCommon.equals(sProcessedFlag, "F")) {
					oInvAct.setProcessed_Flag(sProcessedFlag);
				} else {
					oInvAct.setProcessed_Flag("N");
				}
				// Each record is inserted as soon as it is built and then kept for the output
				// list.
				oInvAct.insert();
				colInvActList.add(oInvAct);
			}
			// Passing null for the single record makes getOutputXML render the list.
			outDoc = getOutputXML(oEnv, null, colInvActList, sItemId, sUOM, sProductClass, sOrganizationCode, sDistributionRuleID);
			
			
		} else {
			// Distribution Rule is specified, but we are dealing with node.
			// Or Distribution Rule is not specified, so we are dealing with node.
	
			YFS_Inventory_Activity oInvAct = YFS_Inventory_Activity.newInstance(oEnv);
			oInvAct.setInventory_Item_Key(oInvItem.getInventory_Item_Key());
			// Node is not required in this mode, so the key is set as received and may be blank.
			oInvAct.setNode_Key(sNode);
			if (YFCCommon.equals(sProcessedFlag, "F")) {
				oInvAct.setProcessed_Flag(sProcessedFlag);
			} else {
				oInvAct.setProcessed_Flag("N");
			}
			oInvAct.insert();
			
			// Passing null for the list makes getOutputXML render this single record.
			outDoc = getOutputXML(oEnv, oInvAct, null, sItemId, sUOM, sProductClass, sOrganizationCode, sDistributionRuleID);
			
		}

		return outDoc;
	}
	/**
	 * Generates activity rows in the database rather than as entities, one per inventory item of
	 * the organization with supply or additional supply at the node; the incoming outDoc is
	 * replaced by a new ApiSuccess document.
	 */
	private static YFCDocument massInsertForInvItemsAtNode(YFSContext oEnv,	String sOrganizationCode, String sNode, 
		String sProcessedFlag, YFCDocument outDoc) {
		// The flag gets the same "F"-or-"N" rule as the item path before it is inlined as a
		// literal.
		if (!YFCCommon.equals(sProcessedFlag, "F")) {
			sProcessedFlag = "N";
		} 
		PLTQueryBuilder sSQL = new PLTQueryBuilder(false);
		// The prefix is wrapped in quotes because every dialect below concatenates it as a string
		// literal.
		String sPKPrefix = "'" + YSCMultiSchemaHelper.getPrimaryKeyPrefix( oEnv ) + "'"	;
		// The node, user ID and program ID are inlined into the SQL text, so single quotes are doubled
		String sNodeLiteral = toSqlLiteralText(sNode);
		String sUserLiteral = toSqlLiteralText(oEnv.getUserID());
		String sProgLiteral = toSqlLiteralText(oEnv.getProgID());
		// The eight columns must line up with the select list appended below: key, item key, flag,
		// node, then create and modify user and create and modify program.
		sSQL.append("INSERT INTO YFS_INVENTORY_ACTIVITY "
				+ "(INVENTORY_ACTIVITY_KEY,INVENTORY_ITEM_KEY,PROCESSED_FLAG,"
				+ "NODE_KEY,CREATEUSERID,MODIFYUSERID,CREATEPROGID,MODIFYPROGID)"); 
		
		YFS_Inventory_ActivityDBHome oDBHome = YFS_Inventory_ActivityDBHome.getInstance();
		
		// The database type of the activity table picks how each row's primary key is generated;
		// every branch then selects the item key and the same six quoted literals.
		if (oEnv.getDBType(oDBHome) == 2) {
			// The key is the prefix plus the digits of the current time (style 120 with dashes,
			// spaces and colons removed) plus ten characters of the item key starting at position
			// 3.
			sSQL.append("SELECT (" + sPKPrefix + " + REPLACE(REPLACE(" +
                    "REPLACE(CONVERT(VARCHAR, GETDATE(), 120 ),'-',''),' ',''),':','') + " + 
                    "SUBSTRING(YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY, 3, 10)), " + 
                    "YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY" +
                    ",'"+sProcessedFlag+"','"+sNodeLiteral+"','"+sUserLiteral+"','"+sUserLiteral+"','"+
                    sProgLiteral+"','"+sProgLiteral+"'");
        } else if (oEnv.getDBType(oDBHome) == 3) {
            // The key is built per row from the current timestamp and the SEQ_YFS_TABLE_KEY sequence

			sSQL.append("SELECT CONCAT(" + sPKPrefix + "," +
					"CONCAT(REPLACE(REPLACE(SUBSTR(CHAR(CURRENT TIMESTAMP),3,18),'-',''),'.',''),CHAR(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), "+
					"YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY" +
					",'"+sProcessedFlag+"','"+sNodeLiteral+"','"+sUserLiteral+"','"+sUserLiteral+"','"+
					sProgLiteral+"','"+sProgLiteral+"'");
			
		} else if (oEnv.getDBType(oDBHome) == 1) {
			// The key is the prefix, the current time as YYMMDDHH24MISS and the next
			// SEQ_YFS_TABLE_KEY value.
			sSQL.append("SELECT " + sPKPrefix + "||TO_CHAR(sysdate,'YYMMDDHH24MISS')"
                    +"||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL),YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY" +
                    ",'"+sProcessedFlag+"','"+sNodeLiteral+"','"+sUserLiteral+"','"+sUserLiteral+"','"+
                    sProgLiteral+"','"+sProgLiteral+"'");
        } else if (oEnv.getDBType(oDBHome) == 8) {
            // Here YSCExecuteSqlUtil supplies the key expression for this table.
            sSQL.append("SELECT " + YSCExecuteSqlUtil.getUniqueKeyFunctionsForSQL(oEnv, oDBHome) + "," + 
                    "YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY" +
                    ",'"+sProcessedFlag+"','"+sNodeLiteral+"','"+sUserLiteral+"','"+sUserLiteral+"','"+
                    sProgLiteral+"','"+sProgLiteral+"'");
        }
		// Source rows come from the item table; getWhereClause supplies the organization and
		// node-supply conditions.
		sSQL.append(" FROM YFS_INVENTORY_ITEM ");
		sSQL.appendQueryBuilder(getWhereClause(oEnv,sOrganizationCode,sNode));

		try {
			if (!YFCObject.isVoid(sSQL)) {
                // The statement is created on the item table's connection, and the builder's
                // readable text is both logged and executed.
                Statement stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_ItemDBHome.getInstance()).createStatement();
                cat.sqldebug( "Executing: " + sSQL.getReadableWhereClause() );
                cat.beginTimer( "executeQuery" );
               	stmt.executeUpdate( sSQL.getReadableWhereClause() );
                cat.endTimer( "executeQuery" );                
            }
		} catch (Exception ex) {
			// Any failure, including SQL errors, is rethrown wrapped in a YFCException.
			throw new YFCException(ex);
		}
		
		outDoc = YFCDocument.createDocument();
		YFCElement retVal = outDoc.createElement( "ApiSuccess" );
		outDoc.appendChild( retVal );

		return outDoc;
	}

	/**
	 * Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. a'b becomes
	 * a''b; null stays null.
	 */
	private static String toSqlLiteralText(String sValue) {
		return sValue == null ? null : sValue.replace("'", "''");
	}
	/**
	 * Utility method to return where condition clause
	 * @param env - YFSContext
	 * @param sInventoryOrganizationCode - String
	 * @param sShipNode - String
	 * @return - PLTQueryBuilder
	 */
	private static PLTQueryBuilder getWhereClause(YFSContext env,String sInventoryOrganizationCode,String sShipNode){
  		
  		// The organization condition comes from the item DB home built from a temporary
  		// InventoryItem element, which reuses its attribute-to-column mapping.
  		YFCDocument tempDoc = YFCDocument.createDocument("InventoryItem");
  		YFCElement root = tempDoc.getDocumentElement();
  		root.setAttribute("InventoryOrganizationCode",sInventoryOrganizationCode);
  		PLTQueryBuilder whereClauseBldr = YFS_Inventory_ItemDBHome.getInstance().getWhereClausePS(root);
  		
  		YFS_Inventory_SupplyDBHome oSupp = YFS_Inventory_SupplyDBHome.getInstance();
  		YFS_Inventory_Supply_AddnlDBHome oSuppAddnl = YFS_Inventory_Supply_AddnlDBHome.getInstance();
  		
  		YFS_Inventory_ItemDBHome oItm = YFS_Inventory_ItemDBHome.getInstance();
  		// An item qualifies when either the supply or the additional supply table has a row for
  		// the node with the same inventory item key; the outer parentheses keep the OR inside the
  		// AND.
  		PLTQueryBuilder shpNodeWhereClauseBldr = new PLTQueryBuilder(false);
  		shpNodeWhereClauseBldr.append(" AND (EXISTS ( SELECT 'Y' FROM YFS_INVENTORY_SUPPLY ");
  		shpNodeWhereClauseBldr.appendWHERE().appendString(oSupp.getTableCode()+".SHIPNODE_KEY", "=", sShipNode);
  		shpNodeWhereClauseBldr.append(" AND " +oItm.getTableCode()+".INVENTORY_ITEM_KEY = "+
 				oSupp.getTableCode()+".INVENTORY_ITEM_KEY )");
 		shpNodeWhereClauseBldr.append(" OR EXISTS ( SELECT 'Y' FROM YFS_INVENTORY_SUPPLY_ADDNL ");
 		shpNodeWhereClauseBldr.appendWHERE().appendString(oSuppAddnl.getTableCode()+".SHIPNODE_KEY","=",sShipNode);
 		shpNodeWhereClauseBldr.append(" AND " +oItm.getTableCode()+".INVENTORY_ITEM_KEY = "+
  				oSuppAddnl.getTableCode()+".INVENTORY_ITEM_KEY ))");
  		
  		whereClauseBldr.appendQueryBuilder(shpNodeWhereClauseBldr);
  		
  		// The combined conditions are wrapped in a builder bound to the item DB home.
  		PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance());
  		qBldr.appendQueryBuilder(whereClauseBldr);
  		return qBldr;
  	}
	
	/**
	 * A null document or root raises YFS10363. Bulk mode needs OrganizationCode and Node, and item
	 * mode needs OrganizationCode and ItemID; a missing one raises YFS10364 with the checked
	 * values.
	 */
	private static void validateInput(YFSContext oEnv, YFCDocument oInDoc) {
		YFCElement root = oInDoc == null ? null : oInDoc.getDocumentElement();
		if (oInDoc == null || root == null) {
			throw new YFCException("YFS10363");
		}
		if (root.getBooleanAttribute("CreateForInvItemsAtNode")) {
			if (YFCCommon.isVoid(root.getAttribute("OrganizationCode"))
				|| YFCCommon.isVoid(root.getAttribute("Node"))) {
				YFCException ex = new YFCException("YFS10364");
				ex.setAttribute("OrganizationCode", root.getAttribute("OrganizationCode"));
				ex.setAttribute("Node", root.getAttribute("Node"));
				throw ex;
			}
		} else {	
			if (YFCCommon.isVoid(root.getAttribute("OrganizationCode"))
				|| YFCCommon.isVoid(root.getAttribute("ItemID"))) {
				YFCException ex = new YFCException("YFS10364");
				ex.setAttribute("OrganizationCode", root.getAttribute("OrganizationCode"));
				ex.setAttribute("ItemID", root.getAttribute("ItemID"));
				throw ex;
			}
		}
		
		if (!YFCCommon.isVoid(root.getAttribute("Node"))) {
			// The returned node is not used; the cache lookup is run for the given node before
			// anything is inserted.
			YCPFactory.getCache(oEnv).getShipNode(oEnv, root.getAttribute("Node"));
		}
	}

	/**
	 * Renders records with the createInventoryActivity output template, and a missing template
	 * raises YCP0048. When oInvAct is non-null it alone is rendered, otherwise every element of
	 * colInvActList is.
	 */
	private static YFCDocument getOutputXML(YFSContext oEnv, YFS_Inventory_Activity oInvAct, List colInvActList, String sItemId, String sUOM, String sProductClass, String sOrganizationCode, String sDistributionRuleID) {
		YFCDocument outDoc = YFCDocument.createDocument();
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "createInventoryActivity", outDoc, null);
		if (templateDoc == null) {
			throw new YFCException("YCP0048");
		}

		YFCElement templateElem = templateDoc.getDocumentElement();
		// The InventoryActivity child template may be absent, and then null is passed on.
		YFCElement templateInvActElem = (templateElem != null) ? templateElem.getChildElement( "InventoryActivity" ) : null;

		YFCElement retVal = outDoc.createElement( "InventoryActivityList" );
		if (oInvAct != null) {
			retVal.appendChild( getInvActXML(oEnv, outDoc, templateInvActElem, oInvAct, sItemId, sUOM, sProductClass, sOrganizationCode) );
		} else {
			Iterator i = colInvActList.iterator();
			while(i.hasNext()) {
				YFS_Inventory_Activity oTmpInvAct = (YFS_Inventory_Activity) i.next();
				retVal.appendChild( getInvActXML(oEnv, outDoc, templateInvActElem, oTmpInvAct, sItemId, sUOM, sProductClass, sOrganizationCode) );
			}
		}
		outDoc.appendChild( retVal );

		return outDoc;
	}

	/**
	 * Item identity attributes are not on the activity row, so they are copied from the request
	 * values. All four are written when the template element is null or has no attributes;
	 * otherwise only those it names are written, e.g. a template with just ItemID gets only
	 * ItemID.
	 */
	private static YFCElement getInvActXML(YFSContext oEnv, YFCDocument outDoc, YFCElement templateElem,	YFS_Inventory_Activity oInvAct, String sItemId, String sUOM, String sProductClass, String sOrganizationCode) {
		YFCElement outElem = oInvAct.getXML( outDoc, templateElem );

		boolean includeAll = false;
		// if template was not specified otherwise template was not specified for this element
		//     include all the attributes.
		Map amap = (templateElem == null) ? null : templateElem.getAttributes();
		if (amap == null || amap.size() == 0) {
			includeAll = true; 
		}
		
		if (includeAll || templateElem.hasAttribute("OrganizationCode")) { 
			outElem.setAttribute("OrganizationCode", sOrganizationCode);
		}
		if (includeAll || templateElem.hasAttribute("ItemID")) { 
			outElem.setAttribute("ItemID", sItemId);
		}
		if (includeAll || templateElem.hasAttribute("UnitOfMeasure")) { 
			outElem.setAttribute("UnitOfMeasure", sUOM);
		}
		if (includeAll || templateElem.hasAttribute("ProductClass")) { 
			outElem.setAttribute("ProductClass", sProductClass);
		}

		return outElem;
	}

    @Override
    public String toString()
    {
        // Lists the key, item key, node, flag and next processing time for logging.
        StringBuilder sb = new StringBuilder( "InventoryActivity" );
        sb.append('[').append("InventoryActivityKey").append('=').append( getInventory_Activity_Key() )
          .append(',').append("InventoryItemKey").append('=').append( getInventory_Item_Key() )
	        .append(',').append("Node").append('=').append( getNode_Key() )
          .append(',').append("ProcessedFlag").append('=').append( getProcessed_Flag() )
	        .append(',').append("NextProcessingTs").append('=').append( getNext_Processing_Ts() ).append(']');
          return( sb.toString() ); 
    }
	/**
	 * Not supported for inventory activity records.
	 * @return - String
	 */
	public String getInventory_Alert_Key() {
		throw new UnsupportedOperationException();
	}
}

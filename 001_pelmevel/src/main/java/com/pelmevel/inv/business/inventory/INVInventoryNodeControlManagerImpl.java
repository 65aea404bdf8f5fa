/*
 * Keeps rows of YFS_INVENTORY_NODE_CONTROL in step with whether the inventory picture at a node is
 * correct, through one shared instance. The XML entry point fills defaults, loads or creates the
 * record, and passes it to the record-level method. That method removes every control of the type
 * at the node, deletes the one record, inserts it, or updates it. When an ON_HOLD control is
 * cleared or newly created and activity is requested, rows also go to YFS_INVENTORY_ACTIVITY, one
 * per record or in bulk through an INSERT ... SELECT. Lookup helpers find a control by
 * organization, type, node, item, UOM and product class.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.shared.dbclasses.YFS_RulesDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Rules;
import com.pelmevel.shared.inv.INVInventoryNodeControlManager;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.shared.ysc.util.YSCMultiSchemaHelper;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;

import java.io.File;
import java.io.FileReader;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is an internal class responsible for managing the contents of the <code>YFS_INVENTORY_NODE_CONTROL</code>
 * table.
 */

public class INVInventoryNodeControlManagerImpl implements INVInventoryNodeControlManager
{
    /**
     * Shared logger for SQL debug output and for the timers around the bulk activity insert and
     * the bulk node control delete.
     */
    private static YFCLogCategory cat =YFCLogCategory.instance(INVInventoryNodeControlManagerImpl.class);
    
    
    /**
     * Created eagerly in the static block below; the class keeps no per-call state, so every
     * caller of getInstance shares this one object.
     */
    private static INVInventoryNodeControlManagerImpl _instance;

    /**
     * Runs the XML entry point once with a context built here, reading the input document from a
     * local file, and then commits the context.
     */
    public static void main(String[] args) throws Exception {
        YFSContext oEnv = null;
  
            oEnv = new YCPContext("sampleuser", "sampleuser");
   
		YFCDocument inDoc = null;
	
		File x = new File("c:/Aquila71/Inventory/XMLs/INV_manageInventoryNodeControl_input.xml");
		FileReader xml = new FileReader(x);
		inDoc = YFCDocument.parse(xml);

            getInstance().manageInventoryNodeControl(oEnv, inDoc);
      
            oEnv.commit();
     
    }

    static
    {
        _instance = new INVInventoryNodeControlManagerImpl();
    }

    public static INVInventoryNodeControlManagerImpl getInstance()
    {
        return _instance;
    }
  
    /**
     * Entry for XML input. It fills defaults on the root element, copies it onto an existing or
     * new record, sets the activity flag, and then delegates to the record-level overload.
     */
    public void manageInventoryNodeControl(YFSContext oEnv, YFCDocument inDoc) throws YFCException
    {
        YFCElement rootNode = inDoc.getDocumentElement();
        // The type defaults to ON_HOLD before the key lookup, so the select and the later ON_HOLD
        // comparisons both see a type even when the input omits it.
        if (YFCCommon.isVoid(rootNode.getAttribute("NodeControlType")))
            rootNode.setAttribute("NodeControlType", "ON_HOLD");
        // An existing row found by the root element's key attributes is reused; otherwise a new
        // unsaved record is made, which later decides between insert and update.
        YFS_Inventory_Node_Control oInvNodeCtrl = YFS_Inventory_Node_ControlDBHome.getInstance().selectWithKey(oEnv,rootNode);
        if(oInvNodeCtrl == null)
            oInvNodeCtrl = YFS_Inventory_Node_Control.newInstance(oEnv);
        // Input attributes overlay the values of the loaded row, so only the attributes the caller
        // sends change the stored record.
        oInvNodeCtrl.readXML(rootNode);
        // When the input carries InsertInventoryActivity, its boolean value is set; otherwise the
        // flag defaults to Y, the value the record-level method compares against.
        if (rootNode.hasAttribute("InsertInventoryActivity")) {
			oInvNodeCtrl.setAttribute("InsertInventoryActivity",
					rootNode.getBooleanAttribute("InsertInventoryActivity"));
		} else {
			oInvNodeCtrl.setAttribute("InsertInventoryActivity", "Y");
		}
        manageInventoryNodeControl(oEnv, oInvNodeCtrl);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelmevel.shared.inv.INVInventoryNodeControlManager#manageInventoryNodeControl(com.pelmevel.shared.ycp.YFSContext,
     *      com.pelmevel.shared.dbi.YFS_Inventory_Node_Control)
     */
    @Override
    public void manageInventoryNodeControl(YFSContext oEnv, com.pelmevel.shared.dbi.YFS_Inventory_Node_Control oInvNodeCtrl) throws YFCException
    {
		// Three outcomes. A picture correct for all items removes every control of this type at
		// the node. A picture correct for one item deletes that existing row, and a new record has
		// nothing to delete, so nothing happens. An incorrect picture inserts a new record or
		// updates the existing one.
		if (oInvNodeCtrl.getInventoryPictureCorrectForAllItemsAtNode()) {
			// Bulk activity needs only the Y flag and ON_HOLD type here; the realtime ATP monitor
			// rule is applied inside the generated query by limiting organizations.
			if ((YFCObject.equals((Object) oInvNodeCtrl.getAttribute("InsertInventoryActivity"), "Y") ) && YFCObject.equals((String)oInvNodeCtrl.getNode_Control_Type(), "ON_HOLD")){
				insertInventoryActivityForAll(oEnv,oInvNodeCtrl);
			}
			// The delete runs after the activity insert because the INSERT ... SELECT joins
			// against the very control rows this removes; in the reverse order it would match
			// nothing.
			removeNodeControlForAllItemsAtNode(oEnv, oInvNodeCtrl);
		} else {
			// Stays false when the record has no organization code, so no single-row activity is
			// written in that case.
			boolean bUseRTAM = false;
			if (!YFCObject.isVoid(oInvNodeCtrl.getOrganization_Code())) {
				YFCDataBuf oInbuf = new YFCDataBuf();
				oInbuf.append("EnterpriseCode", oInvNodeCtrl.getOrganization_Code());
				// The system rule is read with the organization code as EnterpriseCode, and only
				// an exact "Y" enables activity rows.
				bUseRTAM = YFCCommon.equals("Y", YSCFactory.getCache(oEnv).getSystemRules(oEnv, oInbuf, "INVENTORY",
						"USE_REALTIME_ATP_MONITOR"));
			}
			if (oInvNodeCtrl.getInventoryPictureCorrect()) {

				if (!oInvNodeCtrl.isNewRecord()) {
					if ((YFCObject.equals((Object) oInvNodeCtrl.getAttribute("InsertInventoryActivity"), "Y") && bUseRTAM)
							&& YFCObject.equals((String)oInvNodeCtrl.getNode_Control_Type(), "ON_HOLD")){
						// The activity row is built from the record's in-memory fields, so it is
						// written before the control row is deleted.
						insertInventoryActivity(oEnv, oInvNodeCtrl);
					}
					oInvNodeCtrl.delete();
				}
			} else {
				if (oInvNodeCtrl.isNewRecord()) {
					// For example, a new ON_HOLD control with flag Y, in an organization whose
					// rule is Y, writes the control row and then one activity row with processed
					// flag N.
					oInvNodeCtrl.insert();
					if ((YFCObject.equals((Object) oInvNodeCtrl.getAttribute("InsertInventoryActivity"), "Y") && bUseRTAM)
							&& YFCObject.equals((String)oInvNodeCtrl.getNode_Control_Type(), "ON_HOLD")){
						insertInventoryActivity(oEnv, oInvNodeCtrl);
					}
				} else {
					// Updating an existing control never writes an activity row, whatever its
					// flag.
					oInvNodeCtrl.update();
				}
			}
		}
    }
    
    /**
     * Loads the rules with USE_REALTIME_ATP_MONITOR set to 'Y' and returns the list of
     * their organization codes.
     * @param oEnv
     * @return list of organization codes
     */
    private List<String> getListOfInvOrgWithUseRTAMEnabled(YFSContext oEnv)
    {
    	List<String> invOrgWithUseRTAMEnabledList = new ArrayList<String>();
		Set<String> colSet = new HashSet<String>();
		// Only OrganizationCode is fetched, since nothing else from the rule rows is used.
		colSet.add("OrganizationCode");
		PLTQueryBuilder sbRulesWhere = new PLTQueryBuilder();
		sbRulesWhere.appendString("RULE_SET_FIELD_NAME", "=", "USE_REALTIME_ATP_MONITOR");
		sbRulesWhere.appendAND().appendString("RULE_SET_VALUE", "=", "Y");
		// A null qualified tag and a blank document type restrict the match to the
		// organization-level rule rows.
		sbRulesWhere.appendAND().append("QUALIFIED_TAG_ID IS NULL");
		sbRulesWhere.appendAND().append("DOCUMENT_TYPE =' '");
		sbRulesWhere.appendAND().append("ORGANIZATION_CODE IS NOT NULL");
		// Integer.MAX_VALUE removes any row limit, so every matching organization is returned.
		List<YFS_Rules> oRuleList = (List<YFS_Rules>) YFS_RulesDBHome.getInstance().listWithWhere(oEnv, sbRulesWhere, Integer.MAX_VALUE, colSet);
		
		for (YFS_Rules yfsRules : oRuleList ) 
		{
			invOrgWithUseRTAMEnabledList.add(yfsRules.getOrganization_Code() ) ;
		}
		return invOrgWithUseRTAMEnabledList;
    } 
    
	/**
	 *  Inserts YFS_INVENTORY_ACTIVITY entries for all inventory items under node control at the node,
	 *  restricted to organizations with USE_REALTIME_ATP_MONITOR enabled.
	 * @param oEnv
	 * @param oInvNodeCtrl
	 */
    private void insertInventoryActivityForAll(YFSContext oEnv, YFS_Inventory_Node_Control oInvNodeCtrl)
    {
    	// Any exception, including SQL errors from execution or from closing the statement, is
    	// rethrown wrapped in YFCException.
    	try {
			PLTQueryBuilder sbSQL = getInventoryActivityQrybuilder(oEnv ,oInvNodeCtrl);
			// A null builder means no organization has the rule enabled, so no SQL is run.
			if (YFCObject.isVoid(sbSQL))
				return;
			Statement stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_Node_ControlDBHome.getInstance() ).createStatement();
			try {
			cat.sqldebug("Executing: " + sbSQL.getReadableWhereClause());
			cat.beginTimer("executeQuery");
			// The text from getReadableWhereClause(true) is what gets executed; the debug line
			// above logs the form without the argument.
			stmt.executeUpdate(sbSQL.getReadableWhereClause(true));
			cat.endTimer("executeQuery");
			} finally {
				stmt.close();
			}
		} catch (Exception ex) {
			throw new YFCException(ex);
		}
    }
    
    /**
     * @param oEnv
     * @param oInvNodeCtrl
     * @return the query which INSERTs rows into YFS_INVENTORY_ACTIVITY for the items matching the node
     * control entries, or null when no organization has USE_REALTIME_ATP_MONITOR enabled.
     */
	private PLTQueryBuilder getInventoryActivityQrybuilder(YFSContext oEnv, YFS_Inventory_Node_Control oInvNodeCtrl) {
		// Returning early on an empty list means no INSERT is built whose IN clause would have no
		// values.
		List<String> invOrgWithUseRTAMEnabledList = getListOfInvOrgWithUseRTAMEnabled(oEnv);
		if(invOrgWithUseRTAMEnabledList.isEmpty())
			return null;
		
		PLTQueryBuilder sSQL = new PLTQueryBuilder(false);
		// The schema's primary key prefix is quoted as an SQL literal and becomes the start of
		// every generated activity key.
		String sPKPrefix = "'" + YSCMultiSchemaHelper.getPrimaryKeyPrefix(oEnv) + "'";
		// The column order must match the select list built below: key, inventory item key,
		// processed flag N, node key.
		sSQL.append("INSERT INTO YFS_INVENTORY_ACTIVITY (INVENTORY_ACTIVITY_KEY,INVENTORY_ITEM_KEY,PROCESSED_FLAG,NODE_KEY)");
		// Each database type code gets its own key expression. Each expression joins the prefix to
		// a form of the current time, followed by either an item id fragment or the next
		// SEQ_YFS_TABLE_KEY value.
		if (oEnv.getDBType() == 2){
			sSQL.append("SELECT (" + sPKPrefix
					+ " + REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR, GETDATE(), 120 ),'-',''),' ',''),':','') + SUBSTRING(YFS_INVENTORY_NODE_CONTROL.ITEM_ID, 3, 10)), YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N',YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
		}
		else if (oEnv.getDBType() == 3){
			sSQL.append("SELECT CONCAT(" + sPKPrefix
					+ ",CONCAT(REPLACE(REPLACE(SUBSTR(CHAR(CURRENT TIMESTAMP),3,18),'-',''),'.',''),CHAR(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
		}
		else if (oEnv.getDBType() == 1){
			sSQL.append("SELECT " + sPKPrefix
					+ "||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL),YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY");
		}
		
		
		// Joins this node's controls of this type to inventory items on organization, item, UOM
		// and product class. Each matching item yields one activity row.
		PLTQueryBuilder sbSubSQL = new PLTQueryBuilder(false);
		sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_ITEM");
		
		sbSubSQL.appendWHERE();
		sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_KEY","=",oInvNodeCtrl.getNode_Key());
		sbSubSQL.appendAND().append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_CONTROL_TYPE","=",oInvNodeCtrl.getNode_Control_Type());
		sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_ITEM.ORGANIZATION_CODE");
		sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_ITEM.ITEM_ID");
		sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_ITEM.UOM");
		sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_ITEM.PRODUCT_CLASS");
		
		if (!invOrgWithUseRTAMEnabledList.isEmpty()) 
		{
			// Limits the insert to organizations whose USE_REALTIME_ATP_MONITOR rule is Y.
			sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE", invOrgWithUseRTAMEnabledList.toArray(new String[invOrgWithUseRTAMEnabledList.size()]));
		}
		
		sSQL.appendQueryBuilder(sbSubSQL);
		return sSQL;
	}   
    /**
     * @param oEnv
     * @param oInvNodeCtrl
     * Inserts a row in YFS_INVENTORY_ACTIVITY for the inventory item and node of the node control,
     * if the inventory item exists and the node key is set.
     */
    private void insertInventoryActivity(YFSContext oEnv, YFS_Inventory_Node_Control oInvNodeCtrl)
    {
		// The inventory item is looked up through the INV transaction cache by item id, UOM,
		// product class and organization.
		INVTransactionCache invTransCache = (INVTransactionCache)oEnv.getTransactionCache("INV");
		YFS_Inventory_Item oInvItem = invTransCache.getInventoryItem(oEnv,
				oInvNodeCtrl.getItem_Id(), oInvNodeCtrl.getUom(), oInvNodeCtrl.getProduct_Class(),
				oInvNodeCtrl.getOrganization_Code());
		// With no inventory item or no node key, no activity is written and the method returns
		// quietly.
		if (YFCCommon.isVoid(oInvItem) || YFCCommon.isVoid(oInvNodeCtrl.getNode_Key()))
			return ;
		
		YFS_Inventory_Activity  oInvAct = YFS_Inventory_Activity.newInstance(oEnv);
		oInvAct.setInventory_Item_Key(oInvItem.getInventory_Item_Key());
		// N is the same processed flag the bulk INSERT ... SELECT writes.
		oInvAct.setProcessed_Flag("N");
		oInvAct.setNode_Key(oInvNodeCtrl.getNode_Key());
		oInvAct.insert();
	
	}   
    
    
    
    /**
     * Deletes every control of the record's type at its node, whatever the item. It is used when
     * the picture is correct for all items there.
     */
    private void removeNodeControlForAllItemsAtNode(YFSContext oEnv, YFS_Inventory_Node_Control oInvNodeCtrl)
    {
    	cat.beginTimer("removeNodeControlForAllItemsAtNode");
		// A node key is required; without one, error INV10008 is thrown with an empty Node
		// attribute.
		if (YFCCommon.isVoid(oInvNodeCtrl.getNode_Key())) {
			YFCException oEx = new YFCException("INV10008");
			oEx.setAttribute("Node", "");
			throw oEx;
		}

		cat.debug("Removing all node controls for all items at node: " + oInvNodeCtrl.getNode_Key());

		PLTQueryBuilder pltQueryBuilder = new PLTQueryBuilder();
		pltQueryBuilder.appendString("NODE_KEY", "=", oInvNodeCtrl.getNode_Key());
		pltQueryBuilder.appendAND();
		pltQueryBuilder.appendString("NODE_CONTROL_TYPE", "=", oInvNodeCtrl.getNode_Control_Type());
		
		// deleteWithWhere returns the number of rows removed; the node control cache is marked
		// dirty, keyed by the DB home class name, only when at least one row went.
		int iRetVal = YFS_Inventory_Node_ControlDBHome.getInstance().deleteWithWhere(oEnv, pltQueryBuilder);
		if (iRetVal > 0)
			oEnv.markCacheDirty(YFS_Inventory_Node_ControlDBHome.getInstance().getClass().getName());
		cat.endTimer("removeNodeControlForAllItemsAtNode");
	
	}
    
	/**
	 *This method is used to load the  Yfs_Inventory_Node_Control object
	 */
    public YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext oEnv, String sInvOrgCode, String sNode, String sItemID,
            String sUOM, String sPC)
    {
	 // Defaults the type to ON_HOLD.
	 return getInventoryNodeControl(oEnv,sInvOrgCode,sNode,sItemID, sUOM,sPC,"ON_HOLD");
    }
    
    /**
     * Loads the node control of the given type, or a new unsaved one populated with the given values.
     */
    @Override
    public YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext oEnv, String sInvOrgCode, String sNode, String sItemID,
            String sUOM, String sPC, String sType)
    {
        // On a miss, the returned record is new and unsaved but already holds the key values.
        // Passing it to manageInventoryNodeControl with an incorrect picture then inserts it.
        PLTQueryBuilder bldr = getInventoryNodeControlWC(sInvOrgCode, sNode, sItemID, sUOM, sPC, sType);
        
        YFS_Inventory_Node_Control oRetVal = (YFS_Inventory_Node_Control) YFS_Inventory_Node_ControlDBHome.getInstance().selectWithWhere(oEnv, bldr);
        if (oRetVal == null)
        {
            oRetVal = YFS_Inventory_Node_Control.newInstance(oEnv);
            oRetVal.setOrganization_Code(sInvOrgCode);
            oRetVal.setNode_Control_Type(sType);
            oRetVal.setNode_Key(sNode);
            oRetVal.setItem_Id(sItemID);
            oRetVal.setUom(sUOM);
            oRetVal.setProduct_Class(sPC);
        }
        
        return oRetVal;
    }

    /**
     * Builds the lookup condition over all six key columns. A void UOM or product class is matched
     * against a single space: a null sUOM adds " UOM = ' '", so rows stored with a blank UOM are
     * found.
     */
    PLTQueryBuilder getInventoryNodeControlWC(String sInvOrgCode, String sNode, String sItemID, String sUOM, String sPC, String sType)
    {
    	StringBuffer sbWhereClause = new StringBuffer();
        sbWhereClause.append("WHERE ORGANIZATION_CODE = '" + sInvOrgCode + "'");
        sbWhereClause.append(" AND NODE_CONTROL_TYPE = '" + sType + "'");
        sbWhereClause.append(" AND NODE_KEY = '" + sNode + "'");
        sbWhereClause.append(" AND ITEM_ID = '" + sItemID + "'");
        if (YFCCommon.isVoid(sUOM))
            sbWhereClause.append(" AND UOM = ' '");
        else
            sbWhereClause.append(" AND UOM = '" + sUOM + "'");
        if (YFCCommon.isVoid(sPC))
            sbWhereClause.append(" AND PRODUCT_CLASS = ' '");
        else
            sbWhereClause.append(" AND PRODUCT_CLASS = '" + sPC + "'");
        
        PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_Node_ControlDBHome.getInstance());
        bldr.appendString("ORGANIZATION_CODE", "=", sInvOrgCode);
        bldr.appendAND().appendString("NODE_CONTROL_TYPE", "=", sType);
        bldr.appendAND().appendString("NODE_KEY", "=", sNode);
        bldr.appendAND().appendString("ITEM_ID", "=", sItemID);
        if (YFCCommon.isVoid(sUOM))
            bldr.appendAND().append(" UOM = ' '");
        else
            bldr.appendAND().appendString("UOM", "=", sUOM);
        if (YFCCommon.isVoid(sPC))
            bldr.appendAND().append(" PRODUCT_CLASS = ' '");
        else
            bldr.appendAND().appendString("PRODUCT_CLASS", "=", sPC);
        
        return bldr;
    }
}

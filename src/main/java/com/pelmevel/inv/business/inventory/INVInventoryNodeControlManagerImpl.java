package com.pelmevel.inv.business.inventory;

import com.pelmevel.inv.business.inventory.db.endpoint.nodecontrol.NodeControlEndpoints;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ActivityDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_Node_ControlDBHome;
import com.pelmevel.shared.dbclasses.YFS_RulesDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Activity;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Inventory_Node_Control;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Rules;
import com.pelmevel.shared.inv.INVInventoryNodeControlManager;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.struct.INVNodeControlStatusStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.shared.ysc.util.YSCMultiSchemaHelper;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDateUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCExtensionPointRegistry;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.ysc.util.AbstractWhereClause;
import com.pelmevel.ysc.util.UnifiedStatements;

import java.io.File;
import java.io.FileReader;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Basic Manager to maintain TPM Nodes
 *
 */
public class INVInventoryNodeControlManagerImpl
    implements INVInventoryNodeControlManager {

	private static YFCLogCategory  cat                = YFCLogCategory.instance(INVInventoryNodeControlManagerImpl.class);
	private static Set<String> setInventoryActivityColumnsToSelect = new HashSet<String>();

	static{
		setInventoryActivityColumnsToSelect.add("INVENTORY_ACTIVITY_KEY");
	}
	private boolean _bRemoveControlForNode = false;
	private final ThreadLocal<Boolean> _tlRemoveControlForNode = new ThreadLocal<Boolean>();
    public static void main(String[] args) throws Exception{

	  YFSContext oEnv = null;
      try{
	      oEnv = new YCPContext("sampleuser", "sampleuser");


	      YFCDocument inDoc = null;
	      File x = new File("c:/Aquila71/Inventory/XMLs/INV_manageInventoryNodeControl_input.xml");
	      FileReader xml = new FileReader(x);
	      inDoc = YFCDocument.parse(xml);
	      getInstance().manageInventoryNodeControl(oEnv, inDoc);
	      oEnv.commit();

      } catch(Exception e){throw e;}
    }
    public static INVInventoryNodeControlManagerImpl getInstance(){
    return _instance;
  }

  public void manageInventoryNodeControl(YFSContext oEnv, YFCDocument inDoc) throws YFCException{

    String ubxEventToBeRaised_For_EnterpriceOrg_code   = "";

    YFCElement rootNode = inDoc.getDocumentElement();

    // Set the default value, if its not passed
    if (YFCCommon.isVoid(rootNode.getAttribute("NodeControlType"))){
      // Inputs that give no control type are treated as a hold.
      rootNode.setAttribute("NodeControlType", "ON_HOLD");
    }

    // Ship Node and CallingOrganizationCode passed
    // Use CallingOrganizationCode and derive the inventory org code
    // and set it back in the input
    if (YFCCommon.isVoid(rootNode.getAttribute("OrganizationCode")) &&
        !YFCCommon.isVoid(rootNode.getAttribute("CallingOrganizationCode"))){

      String callOrg = rootNode.getAttribute("CallingOrganizationCode");      // Enterprise organization code

      // Get the organization object of the calling Organization and get the
      // inventory org code
      YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv,callOrg);

      // Check of the organization code is an enterprise organization
      if (!oOrganization.isEnterprise()){
        String descr =  YFSSystem.getString(oEnv.getYFCLocale(),"Calling_organization_code_must_be_an_enterprise_organization");
        YFCException oEx = new YFCException(new YFCException(), "INV95_002", descr, null, oEnv.getYFCLocale());
        oEx.setAttribute("CallingOrganizationCode", callOrg);
        throw oEx;
      }
      // Remembering the enterprise here is what later allows the UBX event. When OrganizationCode
      // is passed directly, no event is raised.
      ubxEventToBeRaised_For_EnterpriceOrg_code = callOrg;

      // The input is rewritten so the lookup and readXML below work on the inventory organization,
      // not the enterprise.
      rootNode.setAttribute("OrganizationCode", oOrganization.getInventory_Organization_Code()); // inventory org code

    }

    // See if a entry already exists for the Node for the given details
    YFS_Inventory_Node_Control oInvNodeCtrl = NodeControlEndpoints.getInventoryNodeControl(oEnv, rootNode);

    if (oInvNodeCtrl == null){
      oInvNodeCtrl = YFS_Inventory_Node_Control.newInstance(oEnv);
    }
    // Fill up the information of the inventory node control
    oInvNodeCtrl.readXML(rootNode);

    // This is an instance field, and the shared singleton keeps it between calls. The overload
    // that takes only the entity reads it, so a call made straight into that overload sees
    // whatever flag the last XML call left. The XML call itself reads its own flag, kept for
    // its thread while it runs.
    boolean bRemoveControlForNode = rootNode.getBooleanAttribute("RemoveControlForNode");
    _bRemoveControlForNode =   bRemoveControlForNode;
    boolean _bAddControlForNode = rootNode.getBooleanAttribute("AddControlForNode");

    // Inventory activity is inserted by default unless the input says otherwise
		if (rootNode.hasAttribute("InsertInventoryActivity"))
		{
			// The stored value is whatever getBooleanAttribute gives; the checks further down
			// compare it with "Y".
			oInvNodeCtrl.setAttribute("InsertInventoryActivity", rootNode.getBooleanAttribute("InsertInventoryActivity"));
		}else{
			oInvNodeCtrl.setAttribute("InsertInventoryActivity", "Y");
		}

    // Manage the Inventory Control
    _tlRemoveControlForNode.set(bRemoveControlForNode);
    try {
      manageInventoryNodeControl(oEnv, oInvNodeCtrl);
    } finally {
      _tlRemoveControlForNode.remove();
    }

      // call UBX extension point
      if(!YFCCommon.isVoid(ubxEventToBeRaised_For_EnterpriceOrg_code) && isUBXIntegrationEnabled(oEnv, ubxEventToBeRaised_For_EnterpriceOrg_code)
          && (bRemoveControlForNode || _bAddControlForNode) && oInvNodeCtrl != null){

        INVNodeControlStatusStruct oInvNodeCtrlStruct = new INVNodeControlStatusStruct();
        oInvNodeCtrlStruct.setDBContext(oInvNodeCtrl.getDBContext());
        oInvNodeCtrlStruct.setShipNode(oInvNodeCtrl.getNode_Key());
        oInvNodeCtrlStruct.setInvOrganizationCode(oInvNodeCtrl.getOrganization_Code());
        oInvNodeCtrlStruct.setEnterpriseCode(ubxEventToBeRaised_For_EnterpriceOrg_code);
        // The node counts as excluded from sourcing only when a control is being added and its
        // hold window covers the current DB date. A removal always reports false.
        boolean toExcudeFromSOurcing = _bAddControlForNode && isTillPictureCorrectDateValid(oEnv, oInvNodeCtrl);
        oInvNodeCtrlStruct.setNodeExcludedFromSourcing(toExcudeFromSOurcing);

              if(cat.isDebugEnabled()){
                  cat.debug("UBX event will be raised for Node"+oInvNodeCtrl.getNode_Key()+" and Enterprise : "+ubxEventToBeRaised_For_EnterpriceOrg_code
                          +" and Node should be exclude from sourcing "+toExcudeFromSOurcing );
          }
          raiseUBXEvent(oEnv, oInvNodeCtrlStruct);

      }
  }

    public static boolean isUBXIntegrationEnabled(YFSContext oEnv, String enterpriseCode) {
           // The global property takes precedence. The per-enterprise DATA_PUBLISH rule is checked
           // only when the property is false or not set.
           if(YFCConfigurator.getInstance().getBooleanProperty("ubx.integration.enabled", false)) {
              return true;
          }
           else {   YFCDataBuf  oBuf = new YFCDataBuf();
        oBuf.append("EnterpriseCode", enterpriseCode);
        String ubxIntegrationEnabledRuleValue = YFSRuleManager.getSystemRules(oEnv,oBuf,"DATA_PUBLISH","UBX_INTEGRATION_ENABLED");
               if(cat.isDebugEnabled()){
                  cat.debug("Rule UBX_INTEGRATION_ENABLED enabled for '" + enterpriseCode + "': "+ ubxIntegrationEnabledRuleValue );
              }
        return YFCUtils.equals(ubxIntegrationEnabledRuleValue, "Y");   }
       }

    private void raiseUBXEvent(YFSContext oEnv, INVNodeControlStatusStruct oInvNodeCtrlStruct){
        YFCExtensionPointRegistry.getInstance().invokeExtensions(oEnv,
"com.pelmevel.yim.ep.onNodeControlStatusChange", oInvNodeCtrlStruct);
    }

    private boolean isRemoveControlForNode(){
      Boolean bRemove = _tlRemoveControlForNode.get();
      return bRemove != null ? bRemove.booleanValue() : _bRemoveControlForNode;
    }
    /**
     * @param oEnv The YFSContex
     * @param oInvNodeCtrl A YFS_Inventory_Node_Control object.<br>
     * set/modify the values
     *
     * @throws YFCException
     */
    @Override
    public void manageInventoryNodeControl(YFSContext oEnv, YFS_Inventory_Node_Control oInvNodeCtrl) throws YFCException {

    	String sOrg = oInvNodeCtrl.getOrganization_Code();
    	if (YFCCommon.isVoid(sOrg)){
    		YFCException oEx = new YFCException("INV10008");
    		oEx.setAttribute("OrganizationCode", "");
    		throw oEx;
    	}

    	if (YFCCommon.isVoid(oInvNodeCtrl.getNode_Key())){
    		YFCException oEx = new YFCException("INV10008");
    		oEx.setAttribute("Node", "");
    		throw oEx;
    	}

    	// Convert the enterprise org code to inventory org code
    	YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv,sOrg);

      // Check if availability if being maintained externally, return if its so
      if ( YFSAvailabilityManagerImpl.getInstance().isAvailabilityExternallyMaintained(oEnv,oOrganization.getInventory_Organization_Code())){
			  return;
      }

      // A control covering every item at the node is removed rather than saved, whatever
      // picture-correct flag it carries.
      if (oInvNodeCtrl.getInventoryPictureCorrectForAllItemsAtNode()) {
  			// check to see if engine has to create inventory activity when node control changes to all items off hold
  			if(YFCObject.equals((Object) oInvNodeCtrl.getAttribute("InsertInventoryActivity"), "Y")
  					&& YFCObject.equals(oInvNodeCtrl.getNode_Control_Type(), "ON_HOLD")){
  				// The activity rows are inserted before the controls are deleted, because the
  				// insert's select joins against the existing node-control rows.
  				insertInventoryActivityForAll(oEnv, oInvNodeCtrl);
  			}
  			if (isRemoveControlForNode()){
  			  removeAllNodeControlForNode(oEnv, oInvNodeCtrl);
  			}else{
            // Only remove the Node Control for all items at the node
            removeNodeControlForAllItemsAtNode(oEnv, oInvNodeCtrl);
          }
      }
      else{
        if (isRemoveControlForNode()){
          // We are removing this node from the inventory control database
          // We need to get the in-mem object and remove it
          if (!oInvNodeCtrl.isNewRecord()){
            NodeControlEndpoints.deleteInventoryNodeControl(oEnv, oInvNodeCtrl);
          }
          return;
        }

  		boolean bUseRTAM = false;
      	String useRTAM = "USE_REALTIME_ATP_MONITOR";

  		if(!YFCObject.isVoid(oInvNodeCtrl.getOrganization_Code())){
    		YFCDataBuf oInbuf = new YFCDataBuf();
      		oInbuf.append("EnterpriseCode", oInvNodeCtrl.getOrganization_Code());
      		bUseRTAM = YFCCommon.equals("Y", (String)YSCRuleCacheManager.getInstance().getRuleValue(oEnv, oInbuf, "INVENTORY", useRTAM));
  		}

  		if (oInvNodeCtrl.getInventoryPictureCorrect()) {

  			// Marking the picture correct on a record that was never saved is a no-op. Nothing is
  			// saved or deleted.
  			if (!oInvNodeCtrl.isNewRecord()) {
  				// check to see if engine has to create inventory activity when node control changes from on hold to off hold
  				if(YFCObject.equals((Object) oInvNodeCtrl.getAttribute("InsertInventoryActivity"), "Y")
  						&& bUseRTAM
  						&& YFCObject.equals(oInvNodeCtrl.getNode_Control_Type(), "ON_HOLD")
  						&& YFCDateUtils.LTE(oInvNodeCtrl.getStart_Date(), oEnv.getDBDate(), false)
  						&& YFCDateUtils.GTE(oInvNodeCtrl.getInv_Picture_Incorrect_Till_Date(), oEnv.getDBDate(), false)) {
  					insertInventoryActivity(oEnv, oInvNodeCtrl);
  				}
  				NodeControlEndpoints.deleteInventoryNodeControl(oEnv, oInvNodeCtrl);
  			}
  			return;
  		}
  		// The control is saved before the activity is inserted, so the hold is in place even when
  		// no activity is written.
  		NodeControlEndpoints.saveInventoryNodeControl(oEnv, oInvNodeCtrl);
  		// check to see if engine has to create inventory activity when node control is put on hold
  		if(YFCObject.equals((Object) oInvNodeCtrl.getAttribute("InsertInventoryActivity"), "Y")
  				&& bUseRTAM
  				&& YFCObject.equals(oInvNodeCtrl.getNode_Control_Type(), "ON_HOLD")
  				&& YFCDateUtils.LTE(oInvNodeCtrl.getStart_Date(), oEnv.getDBDate(), false)
  				&& YFCDateUtils.GTE(oInvNodeCtrl.getInv_Picture_Incorrect_Till_Date(), oEnv.getDBDate(), false)){
  			insertInventoryActivity(oEnv, oInvNodeCtrl);
  		}
    	}
    }

    /**
     * This method will populate inventory activity for items at the node where inventory picture is incorrect for all items
     *
     * @param oEnv
     * @param oInvNodeCtrl
     */
    private void insertInventoryActivityForAll(YFSContext oEnv,YFS_Inventory_Node_Control oInvNodeCtrl){
    	try{
	    	YFS_Inventory_Node_ControlDBHome   oINCDBhome = YFS_Inventory_Node_ControlDBHome.getInstance();

	    	PLTQueryBuilder  sbSQL = getInventoryActivityQrybuilder(oEnv,oInvNodeCtrl,oINCDBhome);

	    	// A null builder means no inventory org uses the realtime ATP monitor, and then the
	    	// bulk insert is skipped.
	    	if(!YFCObject.isVoid(sbSQL)){
		    	Statement stmt = null;
		    	try {
		    	stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, oINCDBhome).createStatement();
		    	cat.sqldebug("Executing: " + sbSQL.getReadableWhereClause());
		    	cat.beginTimer("executeQuery");

				// The query text is built by PLTQueryBuilder, and this form gives the SQL with its
				// values already in place for a plain Statement.
				stmt.executeUpdate(sbSQL.getReadableWhereClause(true));

		    	cat.endTimer("executeQuery");
		    	} finally {
		    		if (stmt != null) {
		    			stmt.close();
		    		}
		    	}
	    	}
    	}catch	(Exception ex){
    		// Any SQL or connection failure is wrapped in a YFCException, so callers see a single
    		// exception type.
    		throw new YFCException(ex);
    	}
    }

    private PLTQueryBuilder getInventoryActivityQrybuilder(YFSContext oEnv,YFS_Inventory_Node_Control oInvNodeCtrl, YFCEntityDBHome dbHome){

    	List  invOrgWithUseRTAMEnabledList = getListOfInvOrgWithUseRTAMEnabled(oEnv);
    	YFS_Inventory_Node_ControlDBHome.getInstance();

    	// Returning early here avoids building an IN clause with an empty list.
    	if(invOrgWithUseRTAMEnabledList.isEmpty()){
    		return null;
    	}

		PLTQueryBuilder  sSQL =new PLTQueryBuilder(false) ;
        // The prefix is quoted so it can be used as an SQL string literal inside the select.
        String sPKPrefix = "'"+YSCMultiSchemaHelper.getPrimaryKeyPrefix(oEnv)+"'";

        sSQL.append( "INSERT INTO YFS_INVENTORY_ACTIVITY (INVENTORY_ACTIVITY_KEY,INVENTORY_ITEM_KEY,PROCESSED_FLAG,NODE_KEY)");

        // Key generation differs per database type
    	if (oEnv.getDBType(dbHome) == 2){
    		sSQL.append( "SELECT "+"("+sPKPrefix+" + REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR, GETDATE(), 120 ),'-',''),' ',''),':','') + SUBSTRING(YFS_INVENTORY_NODE_CONTROL.ITEM_ID, 3, 10)), YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N',YFS_INVENTORY_NODE_CONTROL.NODE_KEY" );
    	}else if (oEnv.getDBType(dbHome) == 3){
	        sSQL.append( "SELECT CONCAT("+sPKPrefix+",CONCAT(REPLACE(REPLACE(SUBSTR(CHAR(CURRENT TIMESTAMP),3,18),'-',''),'.',''),CHAR(NEXTVAL FOR SEQ_YFS_TABLE_KEY))), YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY" );
    	}else if (oEnv.getDBType(dbHome) == 1){
        	sSQL.append( "SELECT "+sPKPrefix+"||TO_CHAR(sysdate,'YYMMDDHH24MISS')||TO_CHAR(SEQ_YFS_TABLE_KEY.NEXTVAL),YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY" );
    	}else if(oEnv.getDBType(dbHome) == 8){
        	String derbyUniqueKey = YSCExecuteSqlUtil.getUniqueKeyFunctionsForSQL(oEnv, dbHome);
    		sSQL.append( "SELECT "+derbyUniqueKey+",YFS_INVENTORY_ITEM.INVENTORY_ITEM_KEY,'N', YFS_INVENTORY_NODE_CONTROL.NODE_KEY" );
        }

        PLTQueryBuilder  sbSubSQL =new PLTQueryBuilder(false) ;
        // This is an implicit join. Item-level controls match inventory items on organization,
        // item, UOM and product class. Node-level rows join only if an inventory item has the same
        // key values.
        sbSubSQL.append(" FROM YFS_INVENTORY_NODE_CONTROL , YFS_INVENTORY_ITEM");
        sbSubSQL.appendWHERE();
        sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_KEY","=", oInvNodeCtrl.getNode_Key()) ;
        sbSubSQL.appendAND();
        sbSubSQL.append("YFS_INVENTORY_NODE_CONTROL.").appendString("NODE_CONTROL_TYPE","=", oInvNodeCtrl.getNode_Control_Type()) ;
		sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE=YFS_INVENTORY_ITEM.ORGANIZATION_CODE");
		sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.ITEM_ID=YFS_INVENTORY_ITEM.ITEM_ID");
		sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.UOM=YFS_INVENTORY_ITEM.UOM");
		sbSubSQL.appendAND().append(" YFS_INVENTORY_NODE_CONTROL.PRODUCT_CLASS=YFS_INVENTORY_ITEM.PRODUCT_CLASS");

		// The list is already known to be non-empty here, so the IN filter is always added. It
		// limits the insert to organizations that have the realtime ATP monitor enabled.
		if(!invOrgWithUseRTAMEnabledList.isEmpty()){
			sbSubSQL.appendAND().appendStringForIN("YFS_INVENTORY_NODE_CONTROL.ORGANIZATION_CODE", (String [])invOrgWithUseRTAMEnabledList.toArray(new String[invOrgWithUseRTAMEnabledList.size()]));
		}

		sSQL.appendQueryBuilder(sbSubSQL);
		return sSQL;
    }

    /**
     * This lists the organizations whose USE_REALTIME_ATP_MONITOR rule is set to Y. Only rules
     * with no qualifying tag and a blank document type count. Duplicates are not removed.
     */
    private List getListOfInvOrgWithUseRTAMEnabled(YFSContext oEnv){
    	List  invOrgWithUseRTAMEnabledList = new ArrayList();

    	Set colSet = new HashSet();
        colSet.add("OrganizationCode");

		PLTQueryBuilder sbRulesWhere = new PLTQueryBuilder();
        sbRulesWhere.appendString("RULE_SET_FIELD_NAME","=", "USE_REALTIME_ATP_MONITOR") ;
        sbRulesWhere.appendAND().appendString("RULE_SET_VALUE","=", "Y") ;
        sbRulesWhere.appendAND().append("QUALIFIED_TAG_ID IS NULL");
        // A blank document type is stored as a single space, not as NULL.
        sbRulesWhere.appendAND().append("DOCUMENT_TYPE =' '");
        sbRulesWhere.appendAND().append("ORGANIZATION_CODE IS NOT NULL");

        // Integer.MAX_VALUE means the result is not capped, and only OrganizationCode is fetched.
        List<YFS_Rules> oRuleList =	YFS_RulesDBHome.getInstance().listWithWhere(oEnv, sbRulesWhere, Integer.MAX_VALUE, colSet);

        for(YFS_Rules yfsRules: oRuleList){
        	invOrgWithUseRTAMEnabledList.add(yfsRules.getOrganization_Code());
        }

    	return invOrgWithUseRTAMEnabledList;
    }

    /**
     * This method will populate inventory activity for the item at the node where the node inventory picture is incorrect
     *
     * @param oEnv
     * @param oInvNodeCtrl
     */
    private void insertInventoryActivity(YFSContext oEnv,YFS_Inventory_Node_Control oInvNodeCtrl){
    	//check to see if an entry exists in YFS_INVENTORY_ACTIVITY
    	YFS_Inventory_Item oInvItem  = ((INVTransactionCache)oEnv.getTransactionCache("INV")).getInventoryItem( oEnv,  oInvNodeCtrl.getItem_Id(),  oInvNodeCtrl.getUom(),  oInvNodeCtrl.getProduct_Class(),  oInvNodeCtrl.getOrganization_Code());
    	// No activity is written when the item has no inventory-item record, or when the control
    	// has no node.
    	if( YFCCommon.isVoid(oInvItem)|| YFCCommon.isVoid(oInvNodeCtrl.getNode_Key())){
    		return;
    	}else{
        YFS_Inventory_Activity oInvAct = getExistingActivity(oEnv,oInvItem.getInventory_Item_Key(), oInvNodeCtrl.getNode_Key());
        	// An activity row is inserted only if there is no unprocessed one for the same item
        	// and node, which avoids duplicate pending rows.
        	if( YFCCommon.isVoid(oInvAct)){
        	  oInvAct = YFS_Inventory_Activity.newInstance(oEnv);
      		  oInvAct.setInventory_Item_Key(oInvItem.getInventory_Item_Key());
        	  oInvAct.setProcessed_Flag("N");
        	  oInvAct.setNode_Key(oInvNodeCtrl.getNode_Key());
        	  oInvAct.insert();
        	}
    	}
    }

	/**
	 * This returns the unprocessed (PROCESSED_FLAG N) activity for the item and node. A void node
	 * key matches rows whose NODE_KEY is empty. Only the key column is loaded.
	 */
	public YFS_Inventory_Activity getExistingActivity(YFSContext oEnv, String sInvItemkey, String sNodeKey){
		PLTQueryBuilder qry = new PLTQueryBuilder(YFS_Inventory_ActivityDBHome.getInstance(), true);
		qry.appendString("INVENTORY_ITEM_KEY", "=", sInvItemkey).appendAND().appendString("PROCESSED_FLAG", "=", "N").appendAND();
		if (YFCCommon.isVoid(sNodeKey)){
			qry.appendVoid("NODE_KEY");
		}else{
			qry.appendString("NODE_KEY", "=", sNodeKey);
		}
		return YFS_Inventory_ActivityDBHome.getInstance().selectWithWhere(oEnv, qry, setInventoryActivityColumnsToSelect);
	}

    /**
     * This method will remove all item level node control level for all items at node
     *
     * @param oEnv
     * @param oInvNodeCtrl
     */
    private void removeNodeControlForAllItemsAtNode(YFSContext oEnv,YFS_Inventory_Node_Control oInvNodeCtrl){
      cat.beginTimer("removeNodeControlForAllItemsAtNode");
      cat.debug("Removing all node controls for all items at node: " + oInvNodeCtrl.getNode_Key());
      // Build the where clause for the node
      AbstractWhereClause<YFS_Inventory_Node_Control> where = UnifiedStatements.forWriteTo(oEnv,YFS_Inventory_Node_Control.class);

      where.andEquals("NODE_KEY", oInvNodeCtrl.getNode_Key());

      // Node level records are populated with " " for ItemId - so remove only those with non " " for itemid
      where.andNotEqualTo("ITEM_ID", " ");
      where.andEquals("NODE_CONTROL_TYPE", oInvNodeCtrl.getNode_Control_Type());

      // Perform the deletion
      removeNodeControlForNode(oEnv,oInvNodeCtrl,where);
      cat.endTimer("removeNodeControlForAllItemsAtNode");

    }
    /**
     * This method will remove all node control level for all items at node including Node Level
     *
     * @param oEnv
     * @param oInvNodeCtrl
     */
    private void removeAllNodeControlForNode(YFSContext oEnv,YFS_Inventory_Node_Control oInvNodeCtrl){
      cat.beginTimer("removeAllNodeControlForNode");
      cat.debug("Removing all node controls for all items at node including node: " + oInvNodeCtrl.getNode_Key());
      // We are removing this node from the inventory control database
      AbstractWhereClause<YFS_Inventory_Node_Control> where = UnifiedStatements.forWriteTo(oEnv,YFS_Inventory_Node_Control.class);
      where.andEquals("NODE_KEY", oInvNodeCtrl.getNode_Key());
      where.andEquals("NODE_CONTROL_TYPE", oInvNodeCtrl.getNode_Control_Type());

      // Perform the deletion
      removeNodeControlForNode(oEnv,oInvNodeCtrl,where);
      cat.endTimer("removeAllNodeControlForNode");
    }

    private void removeNodeControlForNode(YFSContext oEnv,YFS_Inventory_Node_Control oInvNodeCtrl, AbstractWhereClause<YFS_Inventory_Node_Control> where) {
        int iRetVal = NodeControlEndpoints.deleteInventoryNodeControlWithWhere(oEnv, where, true);

        // The cache is invalidated only when rows were actually deleted.
        if (iRetVal > 0){
          // Mark the cache dirty - since someone may have requested the same object
          oEnv.markCacheDirty( YFS_Inventory_Node_ControlDBHome.getInstance().getClass().getName());
        }

    }

    @Override
    public YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext oEnv, String sInvOrgCode, String sNode,
        String sItemID, String sUOM, String sPC) {
        // When no type is given, the type defaults to ON_HOLD, the same default that the XML entry
        // point applies.
        return getInventoryNodeControl(oEnv,sInvOrgCode, sNode, sItemID, sUOM, sPC, "ON_HOLD");
    }

    @Override
    public YFS_Inventory_Node_Control getInventoryNodeControl(YFSContext oEnv, String sInvOrgCode, String sNode,
        String sItemID, String sUOM, String sPC, String sType) {
      YFS_Inventory_Node_Control oRetVal = NodeControlEndpoints.getInventoryNodeControl(oEnv,sInvOrgCode, sNode, sItemID, sUOM, sPC,sType);

      // When nothing is stored, an unsaved instance filled from the key arguments is returned, so
      // callers never get null.
      if (oRetVal == null){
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

		public List<YFS_Inventory_Node_Control> getEffectiveNodeLevelInventoryControlList(YFSContext ctx,String sNode) {
			List<YFS_Inventory_Node_Control> nodeControlList = NodeControlEndpoints.getEffectiveNodeLevelInventoryControlList(ctx, sNode, "ON_HOLD");
			List<YFS_Inventory_Node_Control> newNodeControlList = new ArrayList<YFS_Inventory_Node_Control>();
			for(YFS_Inventory_Node_Control nodeControl:nodeControlList){
				if(isTillPictureCorrectDateValid(ctx, nodeControl))
					newNodeControlList.add(nodeControl);
			}
	        // Only controls whose start date has passed and whose picture-incorrect-till date is
	        // still ahead of the DB date are kept; the check includes both ends.
	        return newNodeControlList;
	    }

private boolean isTillPictureCorrectDateValid(YFSContext ctx, YFS_Inventory_Node_Control nodeControl) {
	if(YFCDateUtils.LTE(nodeControl.getStart_Date(), ctx.getDBDate(), true) && YFCDateUtils.GTE(nodeControl.getInv_Picture_Incorrect_Till_Date(), ctx.getDBDate(), true))
		return true;
	return false;
}

/**
 * The instance is created when the class loads, and getInstance returns it. Every caller shares
 * this one object, including the instance field for the remove flag.
 */
private static INVInventoryNodeControlManagerImpl  _instance = new INVInventoryNodeControlManagerImpl();

	}

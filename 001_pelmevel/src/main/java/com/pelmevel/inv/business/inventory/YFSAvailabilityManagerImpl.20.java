package com.pelmevel.inv.business.inventory;
import com.pelmevel.inv.business.inventory.hotsku.YFSAvailHotSkuManager;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply;
import com.pelmevel.shared.dbi.YFS_Inventory_Supply_Type;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVReservationStruct;
import com.pelmevel.shared.inv.YFSAvailabilityManager;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;
import com.pelmevel.yfs.util.YFSRulesDefn;
import com.pelmevel.yfs.util.YFSTransactionEvents;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class YFSAvailabilityManagerImpl implements
		YFSAvailabilityManager, YFSDatabaseTypes, YFSConsts, YFSAPILiterals,
		YFSErrors, YFSTransactionEvents, YFSRulesDefn {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSAvailabilityManagerImpl.class);

	//Retorna uma lista com o estoque atual e futuro dos nós de uma organização de estoque
	public List getShipNodesInventory(YFSContext oEnv,
			YFS_INVENTORY_MAIN_STRUCT oInv) {
		// The timer is closed in the finally block, so it ends even when a read throws.
		cat.beginTimer("getShipNodesInventory");
		try{
			//carrega no objeto YFS_INVENTORY_MAIN_STRUCT detalhes do item de estoque e organização de estoque
			//não devolve nada, apenas preenche o objeto oInv (enviado como parâmetro)
			setItemDetails(oEnv, oInv);
			//Ler registros de demandas e supply
			//não devolve nada, apenas preenche o objeto oInv (enviado como parâmetro) com os registros de demandas e supply
			readSupplyAndDemand(oEnv, oInv);
			//contabiliza também os inventários em YFS_INVENTORY_MAIN_STRUCT.colAdditionalInvItems
			if(!oInv.colAdditionalInvItems.isEmpty()){
				List listAdditional = new ArrayList();//lista de objetos do tipo YFS_INVENTORY_MAIN_STRUCT
				addAllInvStructsForAdditionalItemsRecursively(listAdditional, oInv);
				listAdditional.remove(oInv);//remove da lista o estoque que está sendo consultado pois esse já foi contabilizado acima na coleção colSupply e colDemand do objeto oInv
				Iterator i = listAdditional.iterator();
				while(i.hasNext()){//laço que adiciona os itens em outros estoques para contabilização de estoque do item original
					YFS_INVENTORY_MAIN_STRUCT struct = (YFS_INVENTORY_MAIN_STRUCT)i.next();
					// Each additional item's supply and demand are read separately and merged into
					// oInv before filtering and grouping.
					readSupplyAndDemand(oEnv, struct);
					//recupera no estoque (alternativo), o supply e o demand e adiciona ao estoque principal
					oInv.colSupply.addAll(struct.colSupply);
					oInv.colDemand.addAll(struct.colDemand);
				}
			}
			//filtra no objeto oInv as demandas que não estão contabilizadas para a organização que está sendo consultada o estoque
			filterDemand(oEnv, oInv, oInv.b45VersionATPCalc);//as demandas que não interferem no estoque dessa organização são removidas da lista colDemand (dentro do objeto oInv)
			// Demand filtering runs before grouping so that removed demands add no ship node keys.
			massageSupplyForInfiniteData(oEnv, oInv);
			List colShipNodeSupplyDemand = getShipNodeSupplyDemand(oEnv, oInv, true);//agrupa supply e demand por ship node
			return colShipNodeSupplyDemand;
		}finally{
			cat.endTimer("getShipNodesInventory");
		}
	}
	
	//Remove da lista colDemand do objeto YFS_INVENTORY_MAIN_STRUCT as demandas que não pertencem à organização que está sendo consultada
	private static void filterDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean bApplyOwnerFilter) {
		for (int iDemand = 0; iDemand < oInv.colDemand.size(); iDemand++) {// List possuindo objetos do tipo YFS_Inventory_Demand retornados na consulta ao oInv
			YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)oInv.colDemand.get(iDemand);
			// When bApplyOwnerFilter is false the loop removes nothing, and a demand stays only
			// when its owner key equals sOrganizationCode as compared by YFCUtils.equals.
			if (bApplyOwnerFilter && !YFCUtils.equals(oInv.sOrganizationCode, oDemand.getOwner_Key())) {//se o código da organização do estoque que está sendo consultado for diferente daquela vinda na demanda do estoque
				oInv.colDemand.remove(iDemand);
				// The removal shifts the later demands down one place, so the index steps back to
				// examine the demand now sitting at it. For example, removing index 2 of 5 moves
				// the old index 3 to index 2, which would be skipped without this.
				iDemand--;
			}
		}
	}

	/**
	 * Reads on hand supply and current demand for the item and groups them per ship node across
	 * all distribution rules.
	 */
	public List getCurrentInventory(YFSContext oEnv, 	YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getCurrentInventory");
		if(YFCLogManager.verboseEnabled){
			cat.verbose(" : "+oInv);
		}
		try{
			setItemDetails(oEnv, oInv);

			readCurrentSupply(oEnv, oInv);
			readCurrentDemand(oEnv, oInv);
			
			// Setting this skips distribution rule filtering when the node keys are collected.
			oInv.bAcrossAllDistributionRule=true;
			List colShipNodeSupplyDemand = getShipNodeSupplyDemand(oEnv, oInv, false);
			return colShipNodeSupplyDemand;
		}finally{
			cat.endTimer("getCurrentInventory");
		}
	}
	
	/**
	 * Reads future supply from purchase orders with no demand and groups it per ship node.
	 */
	public List getFutureAvailability(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		cat.beginTimer("getFutureAvailability");
		if(YFCLogManager.verboseEnabled){
			cat.verbose(" : "+oInv);
		}
		try{
			List colShipNodeSupplyDemand = new ArrayList();
			setItemDetails(oEnv, oInv);
			// Without an inventory item no supply is read and an empty list is returned.
			if (oInv.oInventoryItem != null){
				oInv.sInventoryItemKey = oInv.oInventoryItem.getInventory_Item_Key();
			
				readPOs(oEnv, oInv);
				oInv.bAcrossAllDistributionRule=true;
				// Demand is cleared so that future availability reflects only the supply read by
				// readPOs.
				oInv.colDemand = new ArrayList();
				colShipNodeSupplyDemand  = getShipNodeSupplyDemand(oEnv, oInv, false);
			}
			return colShipNodeSupplyDemand ;
		}finally{
			cat.endTimer("getFutureAvailability");
		}
	}
	
	/**
	 * Builds one entry per unique ship node key, each holding its node, the supply and the demand.
	 * When ensureDistrNodesAreIncluded is set, the distribution rule nodes are included.
	 */
	private static List getShipNodeSupplyDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean ensureDistrNodesAreIncluded) {
		List colShipNodeKeys = getUnqiueShipNodeKeysFromSupplyDemand(oEnv,  oInv, ensureDistrNodesAreIncluded);
		List colShipNodeSupplyDemand = new ArrayList();

		for (int i = 0; i < colShipNodeKeys.size(); i++) {
			String sShipNode = (String)colShipNodeKeys.get(i);
			YFS_Ship_Node oShipNode = getInstance().getShipNode(oEnv, oInv, sShipNode);
		
			YFSShipNodeSupplyDemand oShipNodeSupplyDemand = new YFSShipNodeSupplyDemand();
			oShipNodeSupplyDemand.oShipNode = oShipNode;
			// Every node entry receives the full supply and demand lists, so the work grows with
			// the number of nodes times the number of rows.
			oShipNodeSupplyDemand.addSupply(oEnv, oInv.colSupply);//é adicionado o estoque do node
			oShipNodeSupplyDemand.addDemand(oEnv, oInv.colDemand);
			colShipNodeSupplyDemand.add(oShipNodeSupplyDemand);
		}
		return colShipNodeSupplyDemand;
	}

	/**
	 * Collects the non void ship node keys of supply and demand without duplicates, then applies
	 * the distribution rule unless bAcrossAllDistributionRule is set.
	 */
	private static List getUnqiueShipNodeKeysFromSupplyDemand(
			YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, boolean ensureDistrNodesAreIncluded) {
	
		HashSet colShipNode = new HashSet();

		if (oInv.colSupply != null) {
			for (int i = 0; i < oInv.colSupply.size(); i++) {
				YFS_Inventory_Supply oSupply = (YFS_Inventory_Supply)oInv.colSupply.get(i);
				if (!YFCUtils.isVoid(oSupply.getShipnode_Key())) {
					colShipNode.add(oSupply.getShipnode_Key());
				}
			}
		}
		
		if (oInv.colDemand != null) {
			for (int i = 0; i < oInv.colDemand.size(); i++) {
				YFS_Inventory_Demand oDemand = (YFS_Inventory_Demand)oInv.colDemand.get(i);
				if (!YFCUtils.isVoid(oDemand.getShipnode_Key())) {
					colShipNode.add(oDemand.getShipnode_Key());
				}
			}
		}

		//inclui os nós da distribution rule e descarta os nós que ela não permite
		YFSSourcingStruct oSourcingStruct = null;	
		// Nodes of the distribution rule are added even with no supply or demand rows, so they
		// still get an entry in the result.
		if (ensureDistrNodesAreIncluded && !oInv.bAcrossAllDistributionRule) {
			oSourcingStruct = getInstance().getSourcingStructForOrganization(
					oEnv, oInv, oInv.sOrganizationCode, oInv.sDistributionRuleId);
			colShipNode.addAll(oSourcingStruct.getInternalSourcedShipNodeKeys());
		}	
		
		Iterator itr = colShipNode.iterator();
		// Filtering runs only when bAcrossAllDistributionRule is false; when it is true every
		// collected node is kept and no sourcing struct is consulted.
		while (itr.hasNext() && (!oInv.bAcrossAllDistributionRule)) {
			String sShipNode = (String)itr.next();
			if (!(oSourcingStruct.canSourceFromNode(sShipNode))) {
				itr.remove();
			}
		}
	
		// The node keys come from a HashSet, so the order of the returned list, and of the
		// per-node entries built from it, is not defined.
		return new ArrayList(colShipNode);
	}
	
	/**
	 * Replaces oInv.colSupply with the on hand supply of the item, limited to oInv.sShipNode when
	 * that is set, ordered by node, type and dates.
	 */
	public void readCurrentSupply(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		String sFunctionName = "readCurrentSupply";

		// read supply - only on hand supply (ETA = LOW_DATE) is read
		PLTQueryBuilder qBldr = new PLTQueryBuilder();
		qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
		}
		
		// Only supply whose ETA equals LOW_DATE, the on hand supply, is read.
		qBldr.append(" AND ETA = "+YFCCommon.formatTimestampForSQL(YFCDate.LOW_DATE));
		PLTQueryBuilder sSupplyWhereClause = qBldr; 
		// The GROUP BY is appended to a new builder so that sSupplyWhereClause itself is used
		// without it.
		PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");

		String sOrderByClause = "ORDER BY SHIPNODE_KEY, SUPPLY_TYPE,ETA, SHIP_BY_DATE";
		
		oInv.colSupply = readSupplyListUnionSummarizedSupplyAddnl(oEnv, oInv, sSupplyWhereClause, sSupplyAddnlWhereClause, sOrderByClause, null);
	
	}
	
	
	/**
	 * Reads demand of one ship node up to tToday, ordered by item first so that calls can page by
	 * item key.
	 */
	public List readCurrentDemandForNode(YFSContext oEnv, YDate tToday, String sShipNode, 
		String sOperator, String sLastInventoryItemKey, long dNoOfRecords){
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder();
		qBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
			
		if (!YFCUtils.isVoid(sLastInventoryItemKey)){
			qBldr.appendAND().appendString("INVENTORY_ITEM_KEY", sOperator, sLastInventoryItemKey);
		}
		qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "<=", tToday);
	
		String sDemandWhereClause = qBldr.getReadableWhereClause(true);
		String sDemandAddnlWhereClause = qBldr.getReadableWhereClause(true) 
		+ " GROUP BY "
		+ "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE";
		
		String sOrderByClause = " ORDER BY INVENTORY_ITEM_KEY, SHIPNODE_KEY, DEMAND_TYPE, DEMAND_SHIP_DATE, MIN_SHIP_BY_DATE";
		return YFSAvailabilityManagerImpl.readDemandUnionSummarizedDemandAddnl(oEnv, sDemandWhereClause, 
				sDemandAddnlWhereClause, sOrderByClause, null, dNoOfRecords);
		
	}
	
    //version without the onlyOnHand parameter
    public List readCurrentSupplyForNode(YFSContext oEnv, String sShipNode,
            String sOperator, String sLastInventoryItemKey, long dNoOfRecords,
            boolean bGetFutureSupplies, List<String> supplyTypeList) {
        //delegates with onlyOnHand false
        return readCurrentSupplyForNode(oEnv, sShipNode, sOperator,
        		sLastInventoryItemKey, dNoOfRecords, bGetFutureSupplies, supplyTypeList, false);
    }
    
	/**
	 * Reads supply of one ship node, ordered by item first for paging; onlyOnHand is passed
	 * through to the on hand supply type query.
	 */
	public List readCurrentSupplyForNode(YFSContext oEnv, String sShipNode,
			String sOperator, String sLastInventoryItemKey, long dNoOfRecords, boolean bGetFutureSupplies, List<String> supplyTypeList,boolean onlyOnHand) {
		
		PLTQueryBuilder qBldr = new PLTQueryBuilder();
		String sFunctionName = "readCurrentSupplyForNode";
		
		qBldr.appendString("SHIPNODE_KEY", "=", sShipNode);
			
		// When a last item key is given, sOperator against that key lets the caller page through
		// items; dNoOfRecords bounds each read.
		if (!YFCUtils.isVoid(sLastInventoryItemKey)){
			qBldr.appendAND().appendString("INVENTORY_ITEM_KEY", sOperator, sLastInventoryItemKey);
		}
		//without future supplies only the on hand supply types are read
		if(!bGetFutureSupplies){
			qBldr.appendAND().appendQueryBuilder(getOnHandSupplyTypeQry(oEnv,onlyOnHand));
		}else{
			// With future supplies requested and an empty or void type list, no supply type
			// condition is added and every type is read.
			if(!YFCCommon.isVoid(supplyTypeList) && supplyTypeList.size()>0 )
			{
				String[] supplyType = new String[supplyTypeList.size()];
				for(int i=0;i<supplyTypeList.size();i++)
				{
					supplyType[i] = supplyTypeList.get(i);
				}
				// The parentheses keep the IN list and the on hand condition together, so the OR
				// cannot escape the AND chain on ship node and item key.
				qBldr.appendAND().append("(").appendStringForIN("SUPPLY_TYPE",supplyType);
				qBldr.appendOR().appendQueryBuilder(getOnHandSupplyTypeQry(oEnv,onlyOnHand));
				qBldr.append(")");
			}
		}

		PLTQueryBuilder sSupplyWhereClause = qBldr; 
		PLTQueryBuilder sSupplyAddnlWhereClause = new PLTQueryBuilder(qBldr).appendGroupBy("INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, TAG_NUMBER, OWNER_KEY, SHIPNODE_KEY, SUPPLY_TYPE, SEGMENT, SEGMENT_TYPE, ETA, SHIP_BY_DATE, SUPPLY_REFERENCE_TYPE, SUPPLY_REFERENCE, SUPPLY_LINE_REFERENCE, AVAILABILITY_TYPE");

		String sOrderByClause = " ORDER BY INVENTORY_ITEM_KEY, SHIPNODE_KEY, SUPPLY_TYPE, ETA, SHIP_BY_DATE";
		List colNodeSupply = readSupplyListUnionSummarizedSupplyAddnlEx(oEnv, null, sSupplyWhereClause, 
				sSupplyAddnlWhereClause, sOrderByClause, null, false, dNoOfRecords);
		
		return colNodeSupply;
		
	}
	
	//supply types of the on hand supply type list
	private String[] getInventorySupplyTypes(YFSContext ctx){
		List<YFS_Inventory_Supply_Type> invSupplyTypes = getOnHandSupplyTypeList(ctx);
		List<String> supplyTypes = new ArrayList<String>();
		for(YFS_Inventory_Supply_Type supplyType: invSupplyTypes){
			supplyTypes.add(supplyType.getSupply_Type());
		}
		return supplyTypes.toArray(new String[supplyTypes.size()]);
	}
	
	
	/**
	 * Replaces oInv.colDemand with demand up to oInv.tToday, filtered by owner when an
	 * organization code is set, ordered by ship node for per-node grouping.
	 */
	public void readCurrentDemand(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {
		oInv.colDemand = new ArrayList();
		PLTQueryBuilder qBldr = new PLTQueryBuilder();
		qBldr.appendString("INVENTORY_ITEM_KEY", "=", oInv.sInventoryItemKey);
		if (!YFCUtils.isVoid(oInv.sShipNode)) {
			qBldr.appendAND().appendString("SHIPNODE_KEY", "=", oInv.sShipNode);
		}else{//without a ship node, demands with no node are left out
			qBldr.append(" AND SHIPNODE_KEY > ' '");
		}
		// Only demand shipping on or before tToday is counted as current demand.
		qBldr.appendAND().appendYDate("DEMAND_SHIP_DATE", "<=", oInv.tToday);
		
		//only demands owned by the organization
		if(!YFCUtils.isVoid(oInv.sOrganizationCode)){
			qBldr.appendAND().appendString("OWNER_KEY", "=", oInv.sOrganizationCode);
		}
	
		String sDemandWhereClause = qBldr.getReadableWhereClause(true);
		String sDemandAddnlWhereClause = qBldr.getReadableWhereClause(true) 
		+ " GROUP BY "
		+ "INVENTORY_ITEM_KEY, INVENTORY_TAG_KEY, DEMAND_TYPE, OWNER_KEY, SHIPNODE_KEY, SEGMENT, SEGMENT_TYPE, DEMAND_SHIP_DATE, DEMAND_CANCEL_DATE, DEMAND_REFERENCE_TYPE, DEMAND_REFERENCE, MIN_SHIP_BY_DATE";

		String sOrderByClause = " ORDER BY SHIPNODE_KEY";
		// Passed to the summarized demand read as the quantity condition, limiting it to positive
		// quantities.
		String sQtyConditionInDemandWhereClause = "QUANTITY > 0";
		oInv.colDemand = YFSAvailabilityManagerImpl.readDemandUnionSummarizedDemandAddnl(oEnv, sDemandWhereClause, 
				sDemandAddnlWhereClause, sOrderByClause, sQtyConditionInDemandWhereClause);
		
	}
	
	/* summarizes supplies per ship node */ 
	public List getShipNodeSupplyCol(YFSContext oEnv, List colSupply)
	{
		String sShipNode=null;
		List colShipNodeSupply = new ArrayList();
		YFS_Ship_Node_Supply oShipNodeSupply = null;
		YFS_Inventory_Supply oSupplyEx = null;
		
		for( int i = 0; i < colSupply.size(); i++)
		{
			oSupplyEx = (YFS_Inventory_Supply) colSupply.get(i);
			// Grouping starts a new entry whenever the node key changes, so the list must be
			// sorted by ship node; unsorted input yields several entries for one node.
			if((!YFCUtils.equals(sShipNode, oSupplyEx.getShipnode_Key())))
			{
				oShipNodeSupply = new YFS_Ship_Node_Supply();
				colShipNodeSupply.add(oShipNodeSupply);
				sShipNode = oSupplyEx.getShipnode_Key();
			}
			
			oShipNodeSupply.adjustQtys(oEnv, oSupplyEx);
		}
		return colShipNodeSupply;
	}
	
	// Summarizes demands per ship node and attaches the ship node object to each demand
	// that does not have it yet.
	public void getShipNodeDemandCol(YFSContext oEnv, List colDemand, List colShipNodeDemand) {
		String sShipNode=null;
		YFS_Ship_Node_Demand oShipNodeDemand = null;
		YFS_Inventory_Demand oDemandEx = null;

		for( int i = 0; i < colDemand.size(); i++)
		{
			oDemandEx = (YFS_Inventory_Demand)colDemand.get(i);
			// Same rule as for supply: demands must arrive sorted by ship node, which the
			// SHIPNODE_KEY order in readCurrentDemand provides.
			if((!YFCUtils.equals(sShipNode, oDemandEx.getShipnode_Key())))
			{
				oShipNodeDemand = new YFS_Ship_Node_Demand();
				colShipNodeDemand.add(oShipNodeDemand);
				sShipNode = oDemandEx.getShipnode_Key();
			}
			
			// The node is looked up only for demands that have a key but no node object; if the
			// lookup returns null the demand is left without one.
			if(oDemandEx.getShipNode() == null && !YFCUtils.isVoid(oDemandEx.getShipnode_Key())){
				YFS_Ship_Node oShipNode = YFS_Ship_NodeDBHome.getInstance().selectWithPK(oEnv, oDemandEx.getShipnode_Key());
				if(oShipNode != null){
					oDemandEx.setShipNode(oShipNode);
				}
			}
			
			oShipNodeDemand.adjustQtys(oDemandEx);
		}
	}
	
	public void setItemDetailsForOrderCreate(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv) {

		setItemDetails(oEnv, oInv);
		
	}

	private static String getReservationMapKey(YFSContext oEnv, String sReservationId,
			YDate shipDate, String sInventoryTagKey, YDate tMinShipByDate) {
		String sKey="";
		if(YFCCommon.isVoid(sReservationId))
			sKey+="|";
		else
			sKey+= sReservationId+"|";
		
		if(YFCCommon.isVoid(shipDate))
			sKey+="|";
		else 
			sKey+=shipDate.getString()+"|";
		
		if(YFCCommon.isVoid(sInventoryTagKey))
			sKey+="|";
		else 
			sKey+=sInventoryTagKey+"|";
		
		if(YFCCommon.isVoid(tMinShipByDate))
			sKey+="|";
		else 
			sKey+=tMinShipByDate.getString()+"|";
		
		return sKey;
	}
	
	private static void populateReservationStruct(YFSContext oEnv, YFS_INVENTORY_MAIN_STRUCT oInv, 
			INVReservationStruct oNewStruct) {
		YFS_Inventory_Reservation oItemReservation = oInv.oItemReservation;
	
		oNewStruct.sInventoryItemKey = oItemReservation.getInventory_Item_Key();
		oNewStruct.sItemId = oInv.sItemId;
		oNewStruct.sProductClass = oInv.sProductClass;
		oNewStruct.sReservationId = oInv.sReservationId;
		oNewStruct.sSegment = oInv.sSegment;
		oNewStruct.sSegmentType = oInv.sSegmentType;
		oNewStruct.sShipNodekey = oInv.sShipNode;
		oNewStruct.sTagNumber = oInv.sTagNumber;
		oNewStruct.sUOM = oInv.sUOM;
		oNewStruct.shipDate = oItemReservation.getShip_Date();
		oNewStruct.tMinShipByDate = oItemReservation.getMin_Ship_By_Date();

		oNewStruct.sOwnerKey = oItemReservation.getOwner_Key();
		oNewStruct.sDemandType = oItemReservation.getDemand_Type();
		oNewStruct.sInventoryTagKey = oItemReservation.getInventory_Tag_Key();

		oNewStruct.reserveExpirationDate = oItemReservation.getExpiration_Date();
		oNewStruct.tProdAvailDate = oItemReservation.getProduct_Availability_Date();
		oNewStruct.oInv = oInv;
	}

	// Logs the message as info when bShowExtraMessagesAsInfo is set and neither
	// hot SKU debug nor verbose logging is enabled; otherwise as debug
	private void logHotSkuExtraMessage(String sMessage) {
		if (YFSAvailHotSkuManager.bShowExtraMessagesAsInfo && !YFSAvailHotSkuManager.bDebugEnable && !YFCLogManager.verboseEnabled){
			cat.info(sMessage);
		}else{
			cat.debug(sMessage);
		}
	}
}

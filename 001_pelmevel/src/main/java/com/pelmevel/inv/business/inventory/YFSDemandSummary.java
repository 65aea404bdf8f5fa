/*
 * Builds a DemandSummary document of demand quantities for one item, grouped by demand type and
 * ship node. getDemandSummary passes the input root to initializeAndValidate, which checks the
 * request and resolves the item's inventory organization. It then calls getDemandSummaryFromDb,
 * which runs one SQL union over the demand and additional-demand tables. getShipNodeList supplies
 * the ship node filter and ShipNodesForWhereClause its placeholders, so both must agree on the
 * node count. Rows are merged in a map keyed by getKey and split again by the two decode methods,
 * and each positive total becomes a Demand element.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Inventory_DemandDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCPSHelper;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YFSDemandSummary implements YFSAPILiterals,YFSConsts,YFSErrors,YFSDatabaseTypes
{
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSDemandSummary.class);

	/**
	 * Returns null when the input document has no root element, otherwise the built DemandSummary
	 * document; validation failures surface as YFCException.
	 */
	public static YFCDocument getDemandSummary(YFSContext oEnv, YFCDocument inDoc)
	{
		YFCDocument outDoc = null;
		YFCElement rootNode = (YFCElement)inDoc.getDocumentElement();
		if (rootNode != null)		
			outDoc = processDemandSummary(oEnv, rootNode);
		
		return outDoc;
	}
	
	private static YFCDocument processDemandSummary(YFSContext oEnv, YFCElement rootNode)
	{
		// Validation runs first because it throws on a bad request and supplies the item, whose
		// organization code is the inventory organization rather than the input's code.
		YFS_Inventory_Item oInv = initializeAndValidate(oEnv, rootNode);
		YFCDocument oDoc = getDemandSummaryFromDb(oEnv, oInv, rootNode);
		return oDoc;
	}
	
	private static YFCDocument getDemandSummaryFromDb(YFSContext oEnv, YFS_Inventory_Item oInv, YFCElement input)
	{
		YFCDocument oDoc = YFCDocument.createDocument("DemandSummary");
		oDoc.setLocale(oEnv.getYFCLocale());
		YFCElement outRoot = oDoc.getDocumentElement();
		// Every input attribute is copied onto the output root, so the result echoes the search
		// criteria alongside the Demand children.
		outRoot.setAttributes(input.getAttributes());

		String sShipNode = input.getAttribute("ShipNode");
		YDate oFromDate = input.getYDateAttribute("FromDemandShipDate");
		// A missing bound is widened to the lowest or highest date, so an input with neither date
		// covers all ship dates and no bound timestamp is null.
		if(oFromDate == null)
			oFromDate = YDate.getLowDate();
		YDate oToDate  = input.getYDateAttribute("ToDemandShipDate");
		if(oToDate == null)
			oToDate= YDate.getHighDate();
		
		List oShipNodeList = getShipNodeList(input);
		
		// A void UOM or product class is bound as a single space, so the subquery's equality tests
		// compare against ' ' rather than an empty value.
		String sUOM = ((YFCCommon.isVoid(oInv.getUom()))?" ":oInv.getUom());
		String sProductClass = ((YFCCommon.isVoid(oInv.getProduct_Class()))?" ":oInv.getProduct_Class());
		
		//Build the query over demands and additional demands
		String sql = 
			"select " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'DEMAND' as ENTITY, " +
			"sum(quantity) QUANTITY,DEMAND_TYPE,B.shipnode_key from " + 
			"yfs_inventory_demand B where " +
			"B.quantity > 0 and " +
			"B.inventory_item_key = (select inventory_item_key from " +
			"yfs_inventory_item A where " +
			"A.item_id = ? and " +
			"A.product_class = ? and " +
			"A.UOM = ? and " +
			"A.organization_code = ?)" +
			" and " +
			"B.demand_ship_date >= ? and " +
			"B.demand_ship_date <= ? " +
			"and B.shipnode_key in (" + ShipNodesForWhereClause(oShipNodeList) +			
			")group by B.demand_type,B.shipnode_key";
		
		// The second select reads the additional-demand table with the same item, date and ship
		// node conditions but without the quantity > 0 test.
		sql += ( " union " +
			"select " + YFSEntityDBHome.YANTRA_IDENTIFIER + " 'DEMAND_ADDNL' as ENTITY, sum(quantity) QUANTITY,"+
			"DEMAND_TYPE,B.shipnode_key from yfs_inventory_demand_addnl B where B.inventory_item_key = " +
			"(select inventory_item_key from " +
			"yfs_inventory_item A where " +
			"A.item_id = ? and " +
			"A.product_class = ? and " +
			"A.UOM = ? and " +
			"A.organization_code = ?)" +
			" and " +
			"B.demand_ship_date >= ? and " +
			"B.demand_ship_date <= ? " +
			"and B.shipnode_key in (" + ShipNodesForWhereClause(oShipNodeList) +			
			")group by B.demand_type,B.shipnode_key"
		);
			
		PreparedStatement pstmt = null;
		ResultSet oRs = null;
		// Placeholders are numbered in union order: item, product class, UOM, organization and two
		// dates, then the ship nodes, then all of it again for the second select. With two nodes,
		// indexes 1 to 8 fill the first half and 9 to 16 the second, so changing one half's order
		// or count shifts every later index.
		int iParamCount = 1;
		try
		{
			pstmt = (PreparedStatement) YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Inventory_ItemDBHome.getInstance()).prepareStatement(sql);
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute("ItemID"), YFS_Inventory_ItemDBHome.escapeSqlReservedChars(oInv.getItem_Id()));
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute("ProductClass"), sProductClass);
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute("UnitOfMeasure"), sUOM);
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute("InventoryOrganizationCode"), oInv.getOrganization_Code());
			pstmt.setTimestamp(iParamCount++, oFromDate );
			pstmt.setTimestamp(iParamCount++, oToDate );
			
			// With no ship node, ShipNodesForWhereClause still emitted one placeholder, so a
			// single space is bound to keep the count matched; the IN list then matches only a
			// ship node key equal to ' '.
			if ( oShipNodeList.size() == 0 )
				YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_DemandDBHome.getInstance().getAttribute("ShipNode"), " ");
			else
			{
				for(int i = 0; i < oShipNodeList.size(); i++)
				{
					YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_DemandDBHome.getInstance().getAttribute("ShipNode"), (String)oShipNodeList.get(i));
				}
			}

			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute("ItemID"), YFS_Inventory_ItemDBHome.escapeSqlReservedChars(oInv.getItem_Id()));
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute("ProductClass"), sProductClass);
			
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute("UnitOfMeasure"), sUOM);
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute("InventoryOrganizationCode"), oInv.getOrganization_Code());
			pstmt.setTimestamp(iParamCount++, oFromDate );
			pstmt.setTimestamp(iParamCount++, oToDate );
			
			if ( oShipNodeList.size() == 0 )
				YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_DemandDBHome.getInstance().getAttribute("ShipNode"), " ");
			else
			{
				for(int i = 0; i < oShipNodeList.size(); i++)
				{
					YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt, iParamCount++, YFS_Inventory_DemandDBHome.getInstance().getAttribute("ShipNode"), (String)oShipNodeList.get(i));
				}
			}
		
			oRs = pstmt.executeQuery();
			// Maps each getKey string to the running total for that demand type and ship node
			// across both selects.
			Map mDemandTypeQtyMap = new HashMap();
			
			while (oRs.next()) 
			{
				String sType = oRs.getString("DEMAND_TYPE");
				 // Surrounding spaces are removed before the key is built, so the key and the
				 // output attributes carry the bare values.
				 sType = sType.trim();
				double dQty = oRs.getDouble("QUANTITY");
				
				String oShipNode = oRs.getString("SHIPNODE_KEY");
				
				oShipNode = oShipNode.trim();
				
				String sKey = getKey(sType,oShipNode);
				
				// A type and node pair can come back once per table, so the second sum is added to
				// the stored one; 5 from DEMAND and 3 from DEMAND_ADDNL for the same pair give 8.
				if (mDemandTypeQtyMap.containsKey(sKey))
				{
					Double oQty = (Double) mDemandTypeQtyMap.get(sKey); 
					dQty += oQty.doubleValue();
					mDemandTypeQtyMap.put(sKey, new Double(dQty));
				}
				else
				{
					mDemandTypeQtyMap.put(sKey, new Double(dQty));
				}
			}
			if ( oRs != null )
				oRs.close();
			
			Set colKey = mDemandTypeQtyMap.keySet();
			Iterator i = colKey.iterator();
			
			while (i.hasNext()) 
			{
				String sKey = (String) i.next();
				String sType = decodeDemandTypeValueFromKey(sKey);
				String sNode = decodeShipNodeValueFromKey(sKey);
				Double oQty = (Double) mDemandTypeQtyMap.get(sKey);
				// Only totals above zero become Demand elements; since the additional-demand
				// select has no quantity filter, a merged total can be zero or less and is then
				// left out. HashMap iteration decides element order.
				if (YFCDoubleUtils.greaterThan(oQty, 0.0))
				{
					YFCElement eDemand = outRoot.createChild("Demand");
					eDemand.setAttribute("Quantity", oQty.doubleValue());
					eDemand.setAttribute("DemandType", sType);
					eDemand.setAttribute("ShipNode", sNode);
				}
			}		
		}
		catch (SQLException ex)
		{
			// The SQL failure is rethrown as a YFCException carrying the search criteria; the
			// dates are the defaulted values, so neither is null here.
			YFCException e = new YFCException(ex);
			e.setAttribute("ShipNode", sShipNode);
			e.setAttribute("ItemID", oInv.getItem_Id());
			e.setAttribute("ProductClass", oInv.getProduct_Class());
			e.setAttribute("UnitOfMeasure", oInv.getUom());
			e.setAttribute("OrganizationCode", oInv.getOrganization_Code());
			e.setAttribute("FromDate", oFromDate.getString());
			e.setAttribute("ToDate", oToDate.getString());
			
			throw e;
		}
		finally
		{
			YFSEntityDBHome.closeStatement(pstmt);
		}
		return oDoc;
	}
	
	/**
	 * Checks run in order and the first failure throws: root tag DemandSummary (YFS10013),
	 * OrganizationCode present (YFS10435), organization found (YFS10395), ItemID present
	 * (YFS10047). The returned item holds only the query criteria: item ID, the organization's
	 * inventory organization code, product class and UOM.
	 */
	private static YFS_Inventory_Item initializeAndValidate(YFSContext oEnv, YFCElement root)
	{
		YFCException ex;
		
		if ( !YFCCommon.equals(root.getTagName(),"DemandSummary") ) 
		{
			ex = new YFCException("YFS10013");
			ex.setAttribute("Expected Root Node","DemandSummary");
			ex.setAttribute("Received Root Node", root.getTagName());
			throw ex;
		}
		
		if ( YFCCommon.isVoid(root.getAttribute("OrganizationCode")) ) 
		{
			ex = new YFCException("YFS10435");
			throw ex;
		}
		
		YFS_Organization oOrg = (YFS_Organization) YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, root.getAttribute("OrganizationCode"));
		
		if ( YFCCommon.isVoid(oOrg) ) 
		{
			ex = new YFCException("YFS10395");
			ex.setAttribute("InventoryOrganizationCode",root.getAttribute("InventoryOrganizationCode"));
			ex.setAttribute("OrganizationCode",root.getAttribute("OrganizationCode"));
			throw ex;
		}	
		
		YFS_Inventory_Item oInv = YFS_Inventory_Item.newInstance(oEnv);
		oInv.setItem_Id(root.getAttribute("ItemID"));
		
		if ( YFCCommon.isVoid(oInv.getItem_Id()) ) 
		{
			ex = new YFCException("YFS10047");
			throw ex;
		}
		
		oInv.setOrganization_Code(oOrg.getInventory_Organization_Code());
		oInv.setProduct_Class(root.getAttribute("ProductClass"));
		oInv.setUom(root.getAttribute("UnitOfMeasure"));
		return oInv;
	}
	
	/**
	 * Sample invocation with a fixed context asking for one item at ship node N1; the returned
	 * document is discarded.
	 */
	public static void main(String[] args) throws Exception
	{	
		YFSContext ctx = new YCPContext("sampleuser","sampleuser");
		YFCElement oRoot =  YFCDocument.createDocument("DemandSummary").getDocumentElement();
		
		oRoot.setAttribute("ItemID", "Item100");
		oRoot.setAttribute("OrganizationCode", "DEFAULT");
		oRoot.setAttribute("ShipNode", "N1");	
		
		getDemandSummary(ctx, oRoot.getOwnerDocument());
	}
	
	/**
	 * A non-void ShipNode attribute wins and yields a one-entry list; only without it are the
	 * ShipNode attributes of the ShipNodes children collected, skipping void ones. The list is
	 * empty when neither source gives a node.
	 */
	private static List getShipNodeList(YFCElement oCriteriaxml)
	{
		List oList = new ArrayList();
		if ( !YFCCommon.isVoid(oCriteriaxml) ) 
		{
			String sShipNode = oCriteriaxml.getAttribute("ShipNode");
			if ( !YFCCommon.isVoid(sShipNode) ) 
				oList.add(sShipNode);
			
			else
			{
				//handling ShipNodes
				YFCElement oShipNodes = oCriteriaxml.getChildElement("ShipNodes");
				if ( !YFCCommon.isVoid(oShipNodes) ) 
				{
					if(oShipNodes.hasChildNodes() == true)
					{
						for ( YFCIterable children = oShipNodes.getChildren(); ((Iterator) children).hasNext(); )
						{
							YFCElement oNodeElem  = (YFCElement) ((Iterator) children).next();
							
							String sNode = oNodeElem.getAttribute("ShipNode");
							if ( !YFCCommon.isVoid(sNode) )
								oList.add(sNode);
					    }
					}
				}
			}
		}
		return oList;
	}
	
	/**
	 * Emits one placeholder per node, comma separated, so three nodes give ' ?, ?, ?'. An empty
	 * list yields a single '?', which the binding code fills with a space.
	 */
	private static String ShipNodesForWhereClause(List oShipNodeList)
	{
		String sString = "";
		if( !YFCCommon.isVoid(oShipNodeList) )
		{
			for(int i=0 ; i < oShipNodeList.size(); i++)
			{			
				sString += " ?";
				if(i == (oShipNodeList.size()-1))
					continue;
				else
					sString +=",";
			}
		}
		
		if(YFCCommon.isVoid(sString))
			return "?";
		else
			return sString;
	}
	
	/**
	 * Encodes type ALLOCATED and node N1 as DEMAND_TYPE:ALLOCATEDSHIP_NODE:N1; both decode methods
	 * depend on this exact layout.
	 */
	private static String getKey(String sType,String sShipNode)
	{
		return "DEMAND_TYPE:"+sType+"SHIP_NODE:"+sShipNode ;
	}
	
	private static String decodeShipNodeValueFromKey(String sKey)
	{
		// Skips the 10 characters of 'SHIP_NODE:' at its first occurrence, so
		// DEMAND_TYPE:ALLOCATEDSHIP_NODE:N1 yields N1.
		return (sKey.substring(sKey.indexOf("SHIP_NODE:")+10,sKey.length()));
	}
	
	private static String decodeDemandTypeValueFromKey(String sKey)
	{
		// Takes the text between the 12-character 'DEMAND_TYPE:' prefix and the first
		// 'SHIP_NODE:', so DEMAND_TYPE:ALLOCATEDSHIP_NODE:N1 yields ALLOCATED.
		return sKey.substring(12,sKey.indexOf("SHIP_NODE:"));
	}
}

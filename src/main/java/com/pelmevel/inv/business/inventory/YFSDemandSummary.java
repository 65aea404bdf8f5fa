/*
 * Answers a demand summary request by totalling inventory demand quantities per demand type and
 * ship node for one item. getDemandSummary passes the root element to processDemandSummary. That
 * method runs initializeAndValidate to build the item criteria, then getDemandSummaryFromDb.
 * getDemandSummaryFromDb builds one SQL UNION over two demand tables with getStringForIN, binds
 * parameters in placeholder order, and folds rows into a map keyed by getKey. The two decode
 * helpers split that key by fixed offsets, so they must stay in step with getKey's layout. All
 * methods are static and share only the logger.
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
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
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

public class YFSDemandSummary implements YFSAPILiterals, YFSConsts, YFSErrors,
		YFSDatabaseTypes {

	private static YFCLogCategory cat = YFCLogCategory
			.instance(YFSDemandSummary.class);

	/**
	 * Logs only the SQL text, with a prefix, and only when debug logging is on; bound values are
	 * not logged.
	 */
	private static void debugSql(String log) {
		if (cat.isDebugEnabled()) {
			log = "PS Sql : " + log;
			cat.debug(log);
		}
	}

	// Splits the IN clause into OR-ed groups of at most 999 bind values
	private static String getStringForIN(String column, List oShipNodeList) {
		if (YFCCommon.isVoid(oShipNodeList) || (oShipNodeList.size() == 0)) {
			// An empty or void list still yields one placeholder, which getDemandSummaryFromDb
			// binds to a single space so the parameter count matches.
			return " ( " + column + " IN ( ? ) )";
		}
		StringBuffer stringBuffer = new StringBuffer(" (");
		int inClauseValueLimit = 999;
		int initialLength = oShipNodeList.size();
		int numIteration = initialLength / inClauseValueLimit;
		int remaining = initialLength % inClauseValueLimit;
		// Below 999 values there is one group. Above 999 with a nonzero remainder, one extra group
		// holds the remainder: 1500 values give 1500/999 = 1 plus remainder 501, so two groups.
		if (numIteration == 0 && initialLength > 0) {
			numIteration = 1;
		} else if (remaining > 0 && inClauseValueLimit < initialLength) {
			numIteration++;
		}
		for (int j = 0; j < numIteration; j++) {
			// The first group takes the remainder and later groups take 999 each, so 1500 values
			// give groups of 501 then 999. An exact multiple such as 1998 gives two groups of 999.
			if (remaining == 0)
				remaining = inClauseValueLimit;
			if (j > 0) {
				stringBuffer.append(" OR ");
			}
			stringBuffer.append(" ( " + column + " IN ( ");
			for (int i = 0; i < remaining; i++) {
				stringBuffer.append(" ?");
				if (i != remaining - 1) {
					stringBuffer.append(",");
				} else {
					stringBuffer.append(")");
				}
			}
			stringBuffer.append(" ) ");
			// Zeroing here makes every pass after the first use the full 999 limit.
			remaining = 0;

		}
		return stringBuffer.toString() + " ) ";
	}

	/**
	 * Returns null when the document has no root element. Invalid input surfaces as a YFCException
	 * thrown during validation.
	 */
	public static YFCDocument getDemandSummary(YFSContext oEnv, YFCDocument inDoc) {
		YFCDocument outDoc = null;
		YFCElement rootNode = inDoc.getDocumentElement();
		if (rootNode != null) {
			outDoc = processDemandSummary(oEnv, rootNode);
		}
		return outDoc;
	}

	private static YFCDocument processDemandSummary(YFSContext oEnv,
			YFCElement rootNode) {
		YFS_Inventory_Item oInv = initializeAndValidate(oEnv, rootNode);
		YFCDocument oDoc = getDemandSummaryFromDb(oEnv, oInv, rootNode);
		return oDoc;
	}

	private static YFCDocument getDemandSummaryFromDb(YFSContext oEnv,
			YFS_Inventory_Item oInv, YFCElement input) {
		YFCDocument oDoc = YFCDocument.createDocument("DemandSummary");
		oDoc.setLocale(oEnv.getYFCLocale());
		YFCElement outRoot = oDoc.getDocumentElement();
		// Echoes every request attribute onto the output root, so the response carries its own
		// criteria.
		outRoot.setAttributes(input.getAttributes());
		String sShipNode = input.getAttribute("ShipNode");
		YDate oFromDate = input.getYDateAttribute("FromDemandShipDate");
		// A missing date bound falls back to the low or high sentinel date, so an absent bound
		// does not narrow the range.
		if (oFromDate == null) {
			oFromDate = com.pelmevel.yfc.date.YDate.getLowDate();
		}
		YDate oToDate = input.getYDateAttribute("ToDemandShipDate");
		if (oToDate == null) {
			oToDate = com.pelmevel.yfc.date.YDate.getHighDate();
		}

		List oShipNodeList = getShipNodeList(input);
		int iLen = oShipNodeList.size();
		// A blank UOM or product class is bound as a single space, so the equality match looks for
		// rows stored that way.
		String sUOM = (YFCCommon.isVoid(oInv.getUom()) ? " " : oInv.getUom());
		String sProductClass = (YFCCommon.isVoid(oInv.getProduct_Class()) ? " "
				: oInv.getProduct_Class());
		// Each union half has the same placeholders in this order: item id, product class, UOM,
		// organization code, from date, to date, then the ship nodes. Two nodes therefore need 2 *
		// (6 + 2) = 16 parameters. The ENTITY literal keeps rows from the two tables apart under
		// UNION, which drops identical rows.
		String sql = "select "
				+ YFSEntityDBHome.YANTRA_IDENTIFIER
				+ " 'DEMAND' as ENTITY, sum(quantity) QUANTITY,DEMAND_TYPE,B.shipnode_key"
				+ " from yfs_inventory_demand B where B.inventory_item_key"
				+ " = (select inventory_item_key from yfs_inventory_item A where A.item_id"
				+ " = ? and A.product_class = ? and A.UOM = ? and A.organization_code"
				+ " = ?) and B.demand_ship_date >= ? and B.demand_ship_date <= ? and "
				+ getStringForIN("B.shipnode_key", oShipNodeList)
				+ " group by B.demand_type,B.shipnode_key"
				+ " union select "
				+ YFSEntityDBHome.YANTRA_IDENTIFIER
				+ " 'DEMAND_ADDNL' as ENTITY, sum(quantity) QUANTITY,DEMAND_TYPE,B.shipnode_key"
				+ " from yfs_inventory_demand_addnl B where B.inventory_item_key"
				+ " = (select inventory_item_key from yfs_inventory_item A where A.item_id"
				+ " = ? and A.product_class = ? and A.UOM = ? and A.organization_code"
				+ " = ?) and B.demand_ship_date >= ? and B.demand_ship_date <= ? and "
				+ getStringForIN("B.shipnode_key", oShipNodeList)
				+ " group by B.demand_type,B.shipnode_key";

		PreparedStatement pstmt = null;
		ResultSet oRs = null;
		int iParamCount = 1;

		try {
			pstmt = YSCExecuteSqlUtil
					.getConnectionForEntity(oEnv,
							(YFCEntityDBHome) YFS_Inventory_ItemDBHome.getInstance()).prepareStatement(sql);
			// iParamCount is the running placeholder index, so each bind below must follow the
			// order in which placeholders appear in the SQL.
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
					iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute(
							"ItemID"),
					YFS_Inventory_ItemDBHome.escapeSqlReservedChars(oInv
							.getItem_Id()));

			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
					iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute(
							"ProductClass"), sProductClass);
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
					iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute(
							"UnitOfMeasure"), sUOM);
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
					iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute(
							"InventoryOrganizationCode"),
					oInv.getOrganization_Code());

			pstmt.setTimestamp(iParamCount++, oFromDate);

			pstmt.setTimestamp(iParamCount++, oToDate);

			// This single-space value fills the lone placeholder that getStringForIN emits for an
			// empty list.
			if (oShipNodeList.size() == 0) {
				YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
						iParamCount++, YFS_Inventory_DemandDBHome.getInstance()
								.getAttribute("ShipNode"), " ");
			} else {
				for (int i = 0; i < oShipNodeList.size(); i++) {
					YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
							iParamCount++, YFS_Inventory_DemandDBHome.getInstance()
									.getAttribute("ShipNode"),
							(String) oShipNodeList.get(i));
				}
			}

			// The second union half repeats exactly the same values in the same order.
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
					iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute(
							"ItemID"),
					YFS_Inventory_ItemDBHome.escapeSqlReservedChars(oInv
							.getItem_Id()));
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
					iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute(
							"ProductClass"), sProductClass);
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
					iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute(
							"UnitOfMeasure"), sUOM);
			YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
					iParamCount++, YFS_Inventory_ItemDBHome.getInstance().getAttribute(
							"InventoryOrganizationCode"),
					oInv.getOrganization_Code());
			pstmt.setTimestamp(iParamCount++, oFromDate);
			pstmt.setTimestamp(iParamCount++, oToDate);

			if (oShipNodeList.size() == 0) {
				YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
						iParamCount++, YFS_Inventory_DemandDBHome.getInstance()
								.getAttribute("ShipNode"), " ");
			} else {
				for (int i = 0; i < oShipNodeList.size(); i++) {
					YFCPSHelper.setStringIntoPS(oInv.getDBContext(), pstmt,
							iParamCount++, YFS_Inventory_DemandDBHome.getInstance()
									.getAttribute("ShipNode"),
							(String) oShipNodeList.get(i));
				}
			}

			debugSql(sql);
			oRs = pstmt.executeQuery();

			// Within each table GROUP BY yields one row per type and node, but both tables can
			// report the same pair. The map adds them, so 5 from one table and 3 from the other
			// give 8.
			Map mDemandTypeQtyMap = new HashMap();

			while (oRs.next()) {
				String sType = oRs.getString("DEMAND_TYPE").trim();
				double dQty = oRs.getDouble("QUANTITY");
				String oShipNode = oRs.getString("SHIPNODE_KEY")
						.trim();

				String sKey = getKey(sType, oShipNode);

				if (mDemandTypeQtyMap.containsKey(sKey)) {
					Double oQty = (Double) mDemandTypeQtyMap.get(sKey);
					dQty += oQty.doubleValue();
					mDemandTypeQtyMap.put(sKey, new Double(dQty));
				} else {
					mDemandTypeQtyMap.put(sKey, new Double(dQty));
				}
			}
			if (oRs != null) {
				oRs.close();
			}
			// Loop thru keys
			Set colKey = mDemandTypeQtyMap.keySet();
			Iterator i = colKey.iterator();
			while (i.hasNext()) {
				String sKey = (String) i.next();
				String sType = decodeDemandTypeValueFromKey(sKey);
				String sNode = decodeShipNodeValueFromKey(sKey);
				Double oQty = (Double) mDemandTypeQtyMap.get(sKey);
				// Only totals greater than zero become Demand elements. Demand elements are not
				// sorted, because they follow HashMap iteration order.
				if (YFCDoubleUtils.greaterThan(oQty.doubleValue(), 0)) {
					YFCElement eDemand = outRoot
							.createChild("Demand");
					eDemand.setAttribute("Quantity", oQty.doubleValue());
					eDemand.setAttribute("DemandType", sType);
					eDemand.setAttribute("ShipNode", sNode);
				}
			}
		
		} catch (SQLException ex) {
			// Wraps the database failure with the search criteria. The ShipNode attribute carries
			// only the single-attribute form, not nodes listed under ShipNodes.
			YFCException e = new YFCException(ex);
			e.setAttribute("ShipNode", sShipNode);
			e
					.setAttribute("ItemID",
							oInv.getItem_Id());
			e.setAttribute("ProductClass",
					oInv.getProduct_Class());
			e.setAttribute("UnitOfMeasure", oInv.getUom());
			e.setAttribute("OrganizationCode",
					oInv.getOrganization_Code());
			e.setAttribute("FromDate", oFromDate.getString());
			e.setAttribute("ToDate", oToDate.getString());
			throw e;
		} finally {
			// Runs on success and on failure; the result set is closed only on the normal path
			// above.
			YFSEntityDBHome.closeStatement(pstmt);
		}
		return oDoc;
	}

	/**
	 * Checks run in a fixed order: root tag, organization code present, organization exists, then
	 * item id present. Each check throws on the first failure.
	 */
	private static YFS_Inventory_Item initializeAndValidate(YFSContext oEnv,
			YFCElement root) {
		// Validate the xml
		if (!YFCCommon.equals(root.getTagName(), "DemandSummary")) {
			YFCException ex = new YFCException("YFS10013");
			ex.setAttribute("Expected Root Node", "DemandSummary");
			ex.setAttribute("Received Root Node", root.getTagName());
			throw ex;
		}

		if (YFCCommon.isVoid(root.getAttribute("OrganizationCode"))) {
			YFCException ex = new YFCException("YFS10435");
			throw ex;
		}

		// The organization row is looked up by the request's OrganizationCode. The query then uses
		// that row's inventory organization code rather than the code from the request.
		YFS_Organization oOrg = YFS_OrganizationDBHome.getInstance()
				.selectWithPK(oEnv,
						root.getAttribute("OrganizationCode"));

		if (YFCCommon.isVoid(oOrg)) {
			YFCException ex = new YFCException("YFS10395");
			ex.setAttribute("InventoryOrganizationCode", root
					.getAttribute("InventoryOrganizationCode"));
			ex.setAttribute("OrganizationCode", root
					.getAttribute("OrganizationCode"));
			throw ex;
		}

		YFS_Inventory_Item oInv = YFS_Inventory_Item.newInstance(oEnv);
		oInv.setItem_Id(root.getAttribute("ItemID"));

		if (YFCCommon.isVoid(oInv.getItem_Id())) {
			YFCException ex = new YFCException("YFS10047");
			throw ex;
		}

		oInv.setOrganization_Code(oOrg
				.getInventory_Organization_Code());
		oInv.setProduct_Class(root.getAttribute("ProductClass"));
		oInv.setUom(root.getAttribute("UnitOfMeasure"));
		return oInv;
	}

	/**
	 * Builds a sample request for one item, organization and ship node and runs it through
	 * getDemandSummary.
	 */
	public static void main(String args[]) throws Exception {
		YFSContext ctx = new YCPContext("demouser", "demouser");

		YFCElement oRoot = null;
		oRoot = YFCDocument.createDocument("DemandSummary")
				.getDocumentElement();
		oRoot.setAttribute("ItemID", "Item100");
		oRoot.setAttribute("OrganizationCode", "DEFAULT");
		oRoot.setAttribute("ShipNode", "N1");
		getDemandSummary(ctx, oRoot.getOwnerDocument());
	}

	/* -- helper functions -- */
	private static List getShipNodeList(YFCElement oCriteriaxml) {
		List oList = new ArrayList();
		if (!YFCCommon.isVoid(oCriteriaxml)) {
			String sShipNode = oCriteriaxml
					.getAttribute("ShipNode");
			if (!YFCCommon.isVoid(sShipNode)) {
				oList.add(sShipNode);
			} else {
				YFCElement oShipNodes = oCriteriaxml
						.getChildElement("ShipNodes");
				if (!YFCCommon.isVoid(oShipNodes)) {
					if (oShipNodes.hasChildNodes()) {
						YFCIterable children = oShipNodes
								.getChildren();
						while (((Iterator) children).hasNext()) {
							YFCElement oNodeElem = (YFCElement) ((Iterator) children)
									.next();
							String sNode = oNodeElem
									.getAttribute("ShipNode");
							if (!YFCCommon.isVoid(sNode)) {
								oList.add(sNode);
							}
						}
					}
				}
			}
		}
		return oList;
	}

	/**
	 * Builds comma-separated " ?" placeholders, one per node. For a void or empty list it returns
	 * a single "?".
	 */
	private static String ShipNodesForWhereClause(List oShipNodeList) {
		String sString = "";
		if (!YFCCommon.isVoid(oShipNodeList)) {
			for (int i = 0; i < oShipNodeList.size(); i++) {
				sString += " ?";
				if (i != oShipNodeList.size() - 1) {
					sString = sString + ",";
				}
			}
		}
		if (YFCCommon.isVoid(sString)) {
			return "?";
		} else {
			return sString;
		}
	}

	/**
	 * Type OPEN and node N1 give "DEMAND_TYPE:OPENSHIP_NODE:N1"; there is no separator between the
	 * type value and the node label.
	 */
	private static String getKey(String sType, String sShipNode) {
		return "DEMAND_TYPE" + ":" + sType + "SHIP_NODE" + ":" + sShipNode;
	}

	private static String decodeShipNodeValueFromKey(String sKey) {
		// The offset 10 is the length of "SHIP_NODE:", so the substring starts right after it:
		// "N1" in the example key.
		return sKey.substring(sKey.indexOf("SHIP_NODE" + ":") + 10, sKey
				.length());
	}

	private static String decodeDemandTypeValueFromKey(String sKey) {

		// Starting at 12 skips "DEMAND_TYPE:", and the substring ends where "SHIP_NODE:" begins,
		// leaving "OPEN" in the example key.
		return sKey.substring("DEMAND_TYPE".length() + 1, sKey
				.indexOf("SHIP_NODE" + ":"));
	}

}

/*
 * Lists demand detail records as a DemandDetailsList document shaped by the getDemandDetailsList
 * API template. getDemandDetailsList asks getWhereClause for a query builder, fetches up to
 * MaximumRecords rows from the demand detail view, and hands them to getDemandDetailsListXML.
 * getWhereClause first writes the organization's inventory organization code onto the input root,
 * then builds the base clause from that root. When no ShipNode is given, it narrows ship nodes
 * through modifyWhereClause, using either the sourcing setup of the enterprise and distribution
 * rule or the ConsiderAllNodes and ConsiderUnassignedDemand flags.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbclasses.YFS_Invtdmddtl_VwDBHome;
import com.pelmevel.shared.dbi.YFS_Invtdmddtl_Vw;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.YFSSourcingStruct;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YFSDemandDetails implements YFSDatabaseTypes, YFSConsts, YFSAPILiterals, YFSErrors 
{	
	private static YFCLogCategory cat = YFCLogCategory.instance(YFSDemandDetails.class);

	/**
	 * Any YFCException from building the clause, reading rows or building XML gets the API name
	 * attached under YFS10000 and is rethrown; the timer is ended in every case.
	 */
	public YFCDocument getDemandDetailsList(YFSContext oEnv, YFCDocument inDoc) throws YFCException
	{
		cat.beginTimer("getDemandDetailsList");
		if (YFCLogManager.verboseEnabled)
			cat.verbose("Parameters :" + YFCLogUtil.toString(inDoc));
		
		YFCDocument outDoc = null;
		YFCElement rootNode = null;
		try
		{
			rootNode = (YFCElement)(inDoc.getDocumentElement());
			PLTQueryBuilder bldr = getWhereClause(oEnv, rootNode);
			cat.debug("^%^%^%^% sWhereClause = " + bldr.getReadableWhereClause());
			
			// A value of 0 is replaced by 500, so the row limit passed to listWithWhere is never
			// zero.
			int iMaxRecords = rootNode.getIntAttribute("MaximumRecords");
			if (iMaxRecords == 0)
				iMaxRecords = 500;
			
			List demandDetailList = new ArrayList(); 
			YFS_Invtdmddtl_VwDBHome.getInstance().listWithWhere(oEnv,bldr,demandDetailList,iMaxRecords);
			
		    //Create an output document object model 
			outDoc = YFCDocument.createDocument();
			outDoc.setLocale(oEnv.getYFCLocale());
			this.getDemandDetailsListXML(oEnv, demandDetailList, outDoc);
		}
		catch(YFCException ex)
		{
			ex.setAttribute("YFS10000", "getDemandDetailsList");
			throw ex;
		}
		finally
		{
			cat.endTimer("getDemandDetailsList");
		}
		return outDoc;
	}
	
	/**
	 * The output root is always a DemandDetailsList element, left empty when no rows were found.
	 * Each row is rendered with the template's DemandDetails element, which stays null when the
	 * template has no root.
	 */
	private void getDemandDetailsListXML(YFSContext oEnv, List demandDetailList, YFCDocument outDoc)
	{
		//Get the API template 
		YFCDocument apiTemplate = getAPITemplate(oEnv, "getDemandDetailsList");
		YFCElement templateRootNode = apiTemplate.getDocumentElement();
		YFCElement templateDemandDetails = null;
		if (templateRootNode != null)
			templateDemandDetails = templateRootNode.getChildElement("DemandDetails");
		
		//Create the root element node
		YFCElement eDemandDetailsList = outDoc.createElement("DemandDetailsList");
		outDoc.appendChild(eDemandDetailsList);
		
		//Check if the list object has any objects 
		if (demandDetailList.size() > 0)
		{
			Iterator i = demandDetailList.iterator();
			while (i.hasNext())
			{
				YFS_Invtdmddtl_Vw obj = (YFS_Invtdmddtl_Vw)i.next();
				YFCElement eDemandDetail = obj.getXML(outDoc, templateDemandDetails, "DemandDetails");
				eDemandDetailsList.appendChild(eDemandDetail);
			}
		}
	}
	
	/**
	 * Throws YFS10379 naming the API when no template is found, so callers never receive null.
	 */
	private YFCDocument getAPITemplate(YFSContext oEnv, String sAPIName)
	{
		YFCDocument template = null;
		Map oBuf = new HashMap();
		template = YCPTemplateManager.getInstance().getAPITemplate(oEnv, sAPIName, null, oBuf);
		
		if (template == null)
			throw new YFCException("YFS10379", sAPIName);
		
		return template;
	}
	
	/**
	 * Requires OrganizationCode (YFS10460) and an existing organization (YFS10001), then writes
	 * its inventory organization code onto the caller's input root as InventoryOrganizationCode,
	 * replacing any value sent.
	 */
	private void modifyInxmlForOrg(YFSContext oEnv, YFCElement rootNode)
	{
		String sOrgCode = rootNode.getAttribute("OrganizationCode");
		if(YFCUtils.isVoid(sOrgCode))
		{
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("OrganizationCode",sOrgCode);
			throw ex;
		}
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(oEnv, sOrgCode);
		if (oOrg == null)
		{
			YFCException ex = new YFCException("YFS10001");
			ex.setAttribute("TableName", YFS_Organization.getTableCode());
			ex.setAttribute("OrganizationCode", sOrgCode);
			throw ex;
		}
		rootNode.setAttribute("InventoryOrganizationCode", oOrg.getInventory_Organization_Code());
	}
	
	/**
	 * Throws YFS10460 when ItemID is void; it is reached only on the sourcing path, so an item is
	 * not demanded when ShipNode is given or ConsiderAllNodes is true.
	 */
	private void validateXMLForItemInfo(YFSContext oEnv, YFCElement rootNode)
	{
		if ( YFCUtils.isVoid( rootNode.getAttribute("ItemID") ) ) 
		{
			YFCException ex = new YFCException("YFS10460");
			ex.setAttribute("ItemID", rootNode.getAttribute("ItemID"));
			throw ex;
		}
	}
	
	private PLTQueryBuilder getWhereClause(YFSContext oEnv, YFCElement rootNode)
	{
		boolean bConsiderAllNodes = false, b45VersionATPCalc = false;
		List colShipNode = new ArrayList();
		
		// This must precede getWhereClausePS so that InventoryOrganizationCode is already on
		// rootNode when it is read.
		modifyInxmlForOrg(oEnv, rootNode);
		PLTQueryBuilder sWhereClause = new PLTQueryBuilder(YFS_Invtdmddtl_VwDBHome.getInstance());
		sWhereClause.appendQueryBuilder(YFS_Invtdmddtl_VwDBHome.getInstance().getWhereClausePS(rootNode));
		
		cat.debug(" rootNode.getAttribute(YFS_Invtdmddtl_Vw.SHIPNODE_KEY) = " + rootNode.getAttribute("ShipNode"));
		
		// A given ShipNode leaves the base clause unchanged; the sourcing and flag logic below
		// applies only without one.
		if ( YFCUtils.isVoid(rootNode.getAttribute("ShipNode")) ) 
		{
			if ( rootNode.hasAttribute("ConsiderAllNodes") )
				bConsiderAllNodes = rootNode.getBooleanAttribute("ConsiderAllNodes");
				
			if(bConsiderAllNodes == false)
			{
				String sDistributionRuleId = rootNode.getAttribute("DistributionRuleId");
				cat.debug(" ^%^%^ sDistributionRuleId = " + sDistributionRuleId);
				
				// Without ConsiderAllNodes, the candidate nodes are the internally sourced ship
				// node keys for the enterprise, distribution rule and item, with the enterprise
				// code passed both as the organization and as the last argument.
				String sEntCode = getOrgForDistribution(oEnv, rootNode);
				validateXMLForItemInfo(oEnv, rootNode);
				
				String sItemId = rootNode.getAttribute("ItemID");
				String sUOM = rootNode.getAttribute("UnitOfMeasure");
				String sProductClass = rootNode.getAttribute("ProductClass");
				//get node keys from sourcing struct and add to list
				YFSSourcingStruct oSourcingStruct =  INVFactory.getInstance().getSourcingStructForOrganization(oEnv, sEntCode, 
						sDistributionRuleId, sItemId, sUOM, sProductClass, sEntCode);
				colShipNode.addAll(oSourcingStruct.getInternalSourcedShipNodeKeys());
				
				cat.debug(" ^%^%^ colShipNode.size() = " + String.valueOf(colShipNode.size()));
			}
			// ConsiderUnassignedDemand may not accompany a true ConsiderAllNodes; its mere
			// presence then throws YFS10499, whatever its value.
			if ( rootNode.hasAttribute("ConsiderUnassignedDemand") )		
			{
				if (bConsiderAllNodes == true)
				{
					YFCException ex = new YFCException("YFS10499");
					ex.setAttribute("ConsiderAllNodes", rootNode.getAttribute("ConsiderAllNodes"));
					ex.setAttribute("ConsiderUnassignedDemand", rootNode.getAttribute("ConsiderUnassignedDemand"));
					throw ex;
				}
				
				b45VersionATPCalc = rootNode.getBooleanAttribute("ConsiderUnassignedDemand");
			}
			
			sWhereClause = modifyWhereClause(oEnv, sWhereClause,bConsiderAllNodes,b45VersionATPCalc, colShipNode);
		}
		return sWhereClause;
	}
	
	/**
	 * Three cases: a non-empty node list adds an IN condition on SHIPNODE_KEY; an empty list with
	 * both flags false adds SHIPNODE_KEY > ' ', dropping rows whose node is blank; otherwise no
	 * node condition is added.
	 */
	PLTQueryBuilder modifyWhereClause(YFSContext oEnv, PLTQueryBuilder sWhereClause1, boolean bConsiderAllNodes, boolean b45VersionATPCalc, List colShipNode)
	{
		PLTQueryBuilder sWhereClause = new PLTQueryBuilder(false);
		sWhereClause.appendQueryBuilder(sWhereClause1);
		//Restrict to the given ship nodes, or else to demands that have a ship node
		if (  colShipNode!=null && colShipNode.size() > 0 ) 
		{
			sWhereClause.appendAND().appendStringForIN("SHIPNODE_KEY", (String[]) colShipNode.toArray(new String [colShipNode.size()]));
		}
		else if(b45VersionATPCalc == false && bConsiderAllNodes == false)
			sWhereClause.append(" AND SHIPNODE_KEY > ' '");
		
		return sWhereClause;
	}
		
	/**
	 * Uses EnterpriseCode when given, otherwise the organization's primary enterprise key;
	 * modifyInxmlForOrg has already confirmed the organization exists.
	 */
	private String getOrgForDistribution(YFSContext oEnv, YFCElement rootNode)
	{
		String sOrgCode = rootNode.getAttribute("OrganizationCode");
		String sEntCode = rootNode.getAttribute("EnterpriseCode");
		YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv, sOrgCode);
		
		if (YFCUtils.isVoid(sEntCode))
			sEntCode = oOrganization.getPrimary_Enterprise_Key();
		
		return sEntCode;
	}
}

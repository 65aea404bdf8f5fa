/*
 * Guards the delete and the XML read of a distribution rule. delete() builds a where clause that
 * joins sourcing rule details to their headers and lists the matching details. If any come back it
 * throws INV10035 and leaves the row in place; otherwise it deletes through the DB home. readXML
 * runs validateInput before the superclass parses the element, so bad input throws first. Config
 * transactions skip all of those checks.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_Distribution_RuleDBHome;
import com.pelmevel.shared.dbclasses.YFS_Sourcing_Rule_DetailDBHome;
import com.pelmevel.shared.dbi.YFS_Distribution_Rule;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import java.util.List;

public class YFS_Distribution_RuleImpl extends YFS_Distribution_Rule
{
	public void delete()
	{
		PLTQueryBuilder bldr = getSourcingRuleDtlWC();
		// Only whether any row comes back matters here; a null or empty list lets the delete go
		// ahead.
		List colSourcingRuleDtl = YFS_Sourcing_Rule_DetailDBHome.getInstance().listWithWhere(
				getDBContext(), bldr, 500);
		if(colSourcingRuleDtl != null && colSourcingRuleDtl.size() > 0)
		{
			//The distribution rule cannot be deleted as there are sourcing rules associated with it
			YFCException ex = new  YFCException("INV10035");
			throw ex;
		}
		YFS_Distribution_RuleDBHome.getInstance().delete(getDBContext(), this);
	}

	/**
	 * The clause starts with a comma and names YFS_SOURCING_RULE_DTL without declaring it, so it
	 * only works appended to a query whose FROM already holds that table. It joins the header
	 * table and filters on this rule's owner and id.
	 */
	PLTQueryBuilder getSourcingRuleDtlWC()
	{
		PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
		qBldr.append(" , YFS_SOURCING_RULE_HDR YFS_SOURCING_RULE_HDR WHERE YFS_SOURCING_RULE_HDR.SOURCING_RULE_HDR_KEY=YFS_SOURCING_RULE_DTL.SOURCING_RULE_HDR_KEY AND ");
		// The header's ORGANIZATION_CODE is matched against this rule's owner key.
		qBldr.appendString("YFS_SOURCING_RULE_HDR.ORGANIZATION_CODE","=", this.getOwner_Key());
		qBldr.appendAND().appendString("YFS_SOURCING_RULE_DTL.DISTRIBUTION_RULE_ID","=", this.getDistribution_Rule_Id());
		return qBldr;
	}

	@Override
	public YFS_Distribution_Rule readXML(YFCElement inElem){
		// Validation comes first, so an invalid element throws before any field is read into the
		// rule.
		validateInput(inElem);
		YFS_Distribution_Rule oRule = super.readXML(inElem);
		return oRule;
	}
	
	public void validateInput(YFCElement inElem){
		
			/*
			 * Validate root name and default flag
			 * Validate owner
			 * validate purpose procurement, sourcing.
			 * validate itemgroupcode PS, PROD
			 */ 
			YFSContext oEnv =  (YFSContext) getDBContext();
			//If it is a config transaction no validation
			if(oEnv.isConfigTransaction()){
				return;
			}
			String rootName = inElem.getNodeName();
			// The root element must be named DistributionRule; otherwise INV10003 is thrown with
			// the name that was found.
			if(!YFCObject.equals(rootName, "DistributionRule")){
				YFCException e = new YFCException("INV10003");
				e.setAttribute("RootName",rootName);
				throw e;
			}
			String sDefaultFlag = inElem.getAttribute("DefaultFlag");
			// DefaultFlag may be left out, but when present only Y or N pass.
			if(!YFCObject.isVoid(sDefaultFlag)){
				if(!YFCObject.equals(sDefaultFlag, "Y") && !YFCObject.equals(sDefaultFlag, "N") )
				{
					YFCException e = new YFCException("YFS10190");
					e.setAttribute("DefaultFlag",sDefaultFlag);
					throw e;
				}
			}
			
			
			String sOwnerKey = inElem.getAttribute("OwnerKey");
			// OwnerKey is required; the error carries the empty value that was passed.
			if(YFCObject.isVoid(sOwnerKey)){
				YFCException e = new YFCException("YFS10190");
				e.setAttribute("OwnerKey",sOwnerKey);
				throw e;
			} 
			
			// The owner key must also resolve to an organization through the context cache, or
			// YFS10395 is thrown.
			YFS_Organization ownerOrg = YCPFactory.getCache((YFSContext)getDBContext()).getOrganization((YFSContext) getDBContext(), sOwnerKey);
			if(YFCObject.isVoid(ownerOrg))
			{
				YFCException e = new YFCException("YFS10395");
				e.setAttribute("OwnerKey", sOwnerKey);
				throw e;
			}
			
			String sPurpose = inElem.getAttribute("Purpose");
			if(YFCObject.isVoid(sPurpose)){
				YFCException e = new YFCException("YFS10190");
				e.setAttribute("Purpose",sPurpose);
				throw e;
			} 
			// Purpose is accepted only as PROCUREMENT or SOURCING.
			if(!YFCObject.equals(sPurpose, "PROCUREMENT") && !YFCObject.equals(sPurpose,"SOURCING") )
			{
				YFCException e = new YFCException("YFS10190");
				e.setAttribute("Purpose",sPurpose);
				throw e;
			}
			
			String sItemGroupCode = inElem.getAttribute("ItemGroupCode");
			if(YFCObject.isVoid(sItemGroupCode))
			{
				YFCException e = new YFCException("YFS10190");
				e.setAttribute("ItemGroupCode",sItemGroupCode);
				throw e;
			}
			
			if(!YFCObject.isVoid(sItemGroupCode))
			{
				// ItemGroupCode is accepted only as PS or PROD.
				if(!YFCObject.equals(sItemGroupCode,"PS") && !YFCObject.equals(sItemGroupCode, "PROD") ){
					YFCException e = new YFCException("YFS10190");
					e.setAttribute("ItemGroupCode",sItemGroupCode);
					throw e;
				}
			}
			
		}
		
	
		
	
}

/*
 * Guards a distribution rule entity on delete and on XML input. delete refuses, with INV10035, to
 * remove a rule that a sourcing rule detail under the owner's organization still names by rule ID;
 * otherwise it deletes through the DB home. readXML validates the element before the parent parses
 * it. Unless the context is a configuration transaction, validation checks the root name,
 * DefaultFlag, OwnerKey, that the owner organization exists, Purpose and ItemGroupCode, and it
 * throws a coded YFCException at the first failure.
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

public class YFS_Distribution_RuleImpl extends YFS_Distribution_Rule {

    public void delete()
    {
        PLTQueryBuilder bldr = getSourcingRuleDtlWC();
        // At most 500 rows are fetched, but only whether any exist matters; a null or empty list
        // lets the delete go ahead.
        List colSourcingRuleDtl = YFS_Sourcing_Rule_DetailDBHome.getInstance().listWithWhere(getDBContext(),bldr, 500);
        if(colSourcingRuleDtl != null && colSourcingRuleDtl.size()>0) {
            YFCException ex = new YFCException(
                    "INV10035");

            throw ex;
        }
        YFS_Distribution_RuleDBHome.getInstance().delete(getDBContext(),this);
    }

    PLTQueryBuilder getSourcingRuleDtlWC()
    {
        PLTQueryBuilder qBldr = new PLTQueryBuilder(false);
        // The leading comma adds the header table to the table list, joined on
        // SOURCING_RULE_HDR_KEY, so detail rows can be filtered by the header's organization.
        qBldr.append(" , YFS_SOURCING_RULE_HDR YFS_SOURCING_RULE_HDR WHERE YFS_SOURCING_RULE_HDR.SOURCING_RULE_HDR_KEY=YFS_SOURCING_RULE_DTL.SOURCING_RULE_HDR_KEY AND ");
        // The header's organization code is compared with this rule's owner key.
        qBldr.appendString("YFS_SOURCING_RULE_HDR.ORGANIZATION_CODE","=",getOwner_Key());
        qBldr.appendAND().appendString("YFS_SOURCING_RULE_DTL.DISTRIBUTION_RULE_ID","=",getDistribution_Rule_Id());
        return qBldr;
    }
	
	public YFS_Distribution_Rule readXML(YFCElement inElem) {
		// Validation runs before the parent reads the element, so invalid input never reaches the
		// entity fields.
		validateInput(inElem);
		YFS_Distribution_Rule oRule = super.readXML(inElem);
		return oRule;
	}
	
	public void validateInput(YFCElement inElem)
    {
        YFSContext oEnv = (YFSContext)getDBContext();
        // Configuration transactions skip every check below.
        if(oEnv.isConfigTransaction())
            return;
        String rootName = inElem.getNodeName();
        if(!equals(rootName, "DistributionRule"))
        {
            YFCException e = new YFCException("INV10003");
            e.setAttribute("RootName", rootName);
            throw e;
        }
        String sDefaultFlag = inElem.getAttribute("DefaultFlag");
        // An absent or empty DefaultFlag passes; any other value must be exactly Y or N.
        if(!YFCObject.isVoid(sDefaultFlag) && !equals(sDefaultFlag, "Y") && !equals(sDefaultFlag, "N"))
        {
            YFCException e = new YFCException("YFS10190");
            e.setAttribute("DefaultFlag", sDefaultFlag);
            throw e;
        }
        String sOwnerKey = inElem.getAttribute("OwnerKey");
        if(YFCObject.isVoid(sOwnerKey))
        {
            YFCException e = new YFCException("YFS10190");
            e.setAttribute("OwnerKey", sOwnerKey);
            throw e;
        }
        // The owner key is resolved through the organization cache; a void result raises YFS10395.
        YFS_Organization ownerOrg = YCPFactory.getCache((YFSContext)getDBContext()).getOrganization((YFSContext)getDBContext(), sOwnerKey);
        
        if(YFCObject.isVoid(ownerOrg))
        {
            YFCException e = new YFCException("YFS10395");
            e.setAttribute("OwnerKey", sOwnerKey);
            throw e;
        }
        String sPurpose = inElem.getAttribute("Purpose");
        if(YFCObject.isVoid(sPurpose))
        {
            YFCException e = new YFCException("YFS10190");
            e.setAttribute("Purpose", sPurpose);
            throw e;
        }
        // Purpose must be either PROCUREMENT or SOURCING.
        if(!equals(sPurpose, "PROCUREMENT") && !equals(sPurpose, "SOURCING"))
        {
            YFCException e = new YFCException("YFS10190");
            e.setAttribute("Purpose", sPurpose);
            throw e;
        }
        String sItemGroupCode = inElem.getAttribute("ItemGroupCode");
        if(YFCObject.isVoid(sItemGroupCode))
        {
            YFCException e = new YFCException("YFS10190");
            e.setAttribute("ItemGroupCode", sItemGroupCode);
            throw e;
        }
        // Only PS, PROD and DS are accepted as item group codes.
        if(!YFCObject.isVoid(sItemGroupCode) && !equals(sItemGroupCode, "PS") && !equals(sItemGroupCode, "PROD") && !equals(sItemGroupCode, "DS"))
        {
            YFCException e = new YFCException("YFS10190");
            e.setAttribute("ItemGroupCode", sItemGroupCode);
            throw e;
        }
    }

}

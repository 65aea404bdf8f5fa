/*
 * Validates an inventory item status rule's input element before the inherited readXML copies it
 * onto the record. For a new rule, the owner, ship node and item are each checked against the
 * database. For an existing rule, the stored rule key is forced onto the element and the owner,
 * ship node and item attributes are stripped. In both cases, the numbered quantities must not be
 * negative. The numbered actions must exist under the owner's enterprise or under DEFAULT.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_ActionDBHome;
import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Action;
import com.pelmevel.shared.dbi.YFS_Item_Status_Rules;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import java.util.List;

public class YFS_Item_Status_RulesImpl extends YFS_Item_Status_Rules
{
	public YFS_Item_Status_RulesImpl()
	{
	}

	@Override
	public YFS_Item_Status_Rules readXML(YFCElement inElem)
	{
		// Validation runs first, so invalid input throws before super.readXML copies any value
		// onto the record.
		validateInput(inElem);
		YFS_Item_Status_Rules oItemStatusRules = super.readXML(inElem);
		return oItemStatusRules;
	}

	private void validateInput(YFCElement inElem)
	{
		if(isNewRecord())
		{
			// Key attributes are looked up only when the record is new, because an existing rule's
			// keys are not taken from the input.
			validateKeyAttributes(inElem.getAttribute("OwnerKey"),inElem.getAttribute("ShipnodeKey"),
							  inElem.getAttribute("ItemId"));

		}else
		{
			// key attributes of an existing rule cannot be changed
			inElem.setAttribute("RuleKey",this.getRule_Key());
			// Removing these keys means super.readXML never sees them, so the stored owner, ship
			// node and item stay as they were.
			if(inElem.hasAttribute("OwnerKey"))
				inElem.removeAttribute("OwnerKey");
			if(inElem.hasAttribute("ShipnodeKey"))
				inElem.removeAttribute("ShipnodeKey");
			if(inElem.hasAttribute("ItemId"))
				inElem.removeAttribute("ItemId");

		}
		// This runs on both paths; for existing rules it relies on the stored owner key, because
		// OwnerKey was just removed.
		validateOtherAttributes(inElem);

	}

	/**
	 * Checks run in the order owner, ship node, item, and the first failure throws. An empty value
	 * raises YFS10364 for all three, and the attribute set on the exception tells which one was
	 * empty.
	 */
	private void validateKeyAttributes(String sOwnerKey,String sShipNodeKey,String sItemId)
	{
		YFS_Organization oOrg = null;
		if( YFCObject.isVoid(sOwnerKey) ){
			YFCException ex = new YFCException("YFS10364");
			ex.setAttribute("OwnerKey", sOwnerKey);
			throw ex;
		}
		
		oOrg = YCPFactory.getInstance().getOrganization((YFSContext)getDBContext(), sOwnerKey );
		// The owner must be its own inventory organization: owner A whose inventory organization
		// code is B is rejected with YFS10395.
		if(YFCObject.isVoid(oOrg) || (!YFCObject.equals(sOwnerKey, oOrg.getInventory_Organization_Code()))) {
				YFCException ex = new YFCException("YFS10395");
				ex.setAttribute("OwnerKey", sOwnerKey);
				throw ex;
		}

		if( YFCObject.isVoid(sShipNodeKey) ) {
			YFCException ex = new YFCException("YFS10364");
			ex.setAttribute("ShipnodeKey", sShipNodeKey);
			throw ex;
		}
		YFS_Ship_Node oShipNode = null;
		oShipNode = YCPFactory.getInstance().getShipNode( (YFSContext)getDBContext(), sShipNodeKey );
		if( YFCObject.isVoid(oShipNode) )
		{
			YFCException ex = new YFCException("YFS10048");
			ex.setAttribute("ShipnodeKey", sShipNodeKey);
			throw ex;
		}

		if(YFCObject.isVoid(sItemId))
		{
			YFCException ex = new YFCException("YFS10364");
			ex.setAttribute("ItemId", sItemId);
			throw ex;
		}

		// The item is looked up under the owner's catalog organization code rather than the owner
		// itself, and only in item group PROD. All matches are fetched, though only emptiness is
		// tested.
		PLTQueryBuilder qBldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_ItemDBHome.getInstance());
		qBldr.appendString("ITEM_ID","=",sItemId);
		qBldr.appendAND().appendString("ORGANIZATION_CODE","=",oOrg.getCatalog_Organization_Code());
		qBldr.append(" AND ITEM_GROUP_CODE = 'PROD' ");
		List aItems = YFS_ItemDBHome.getInstance().listWithWhere((YFSContext)getDBContext(), qBldr, Integer.MAX_VALUE);
		if(YFCObject.isVoid(aItems) || aItems.size() == 0)
		{
			YFCException ex = new YFCException("YFS10345");
			ex.setAttribute("ItemId", sItemId);
			throw ex;
		}

	}


	private void validateOtherAttributes(YFCElement inElem)
	{
		String sOwnerKey = inElem.getAttribute("OwnerKey");
		// An existing record's OwnerKey was stripped from the element, so the stored owner key is
		// used instead.
		if(!isNewRecord())
			sOwnerKey = getOwner_Key();
		// The enterprise clause is built once and shared by all eight action checks in the loop.
		PLTQueryBuilder bldr = getOwnerKeyClause(sOwnerKey);

		// validates the numbered quantity and action attributes 1 through 4
		for(int i=1; i < 5;i++)
		{
			// For i from 1 to 4 this checks MaximumQty, MinimumQty, MaxAction and MinAction with
			// that suffix, and attributes left out are skipped.
			String sMaxQtyAttr = "MaximumQty"+ String.valueOf(i);
			validateQty(sMaxQtyAttr, inElem.getAttribute(sMaxQtyAttr));
			String sMinQtyAttr = "MinimumQty"+ String.valueOf(i);
			validateQty(sMinQtyAttr,inElem.getAttribute(sMinQtyAttr));
			String sMaxActionAttr = "MaxAction"+ String.valueOf(i);
			validateAction(sMaxActionAttr,inElem.getAttribute(sMaxActionAttr),bldr);
			String sMinActionAttr = "MinAction"+ String.valueOf(i);
			validateAction(sMinActionAttr,inElem.getAttribute(sMinActionAttr),bldr);
		}
	}

	/**
	 * Empty values pass and zero is allowed; a negative value raises YFS10190, while non-numeric
	 * text makes Double.parseDouble throw NumberFormatException.
	 */
	private void validateQty(String sQtyAttr, String sQtyValue)
	{
		if(!YFCObject.isVoid(sQtyValue))
		{
			double dMaxQty = Double.parseDouble(sQtyValue);
			if (dMaxQty < 0)
			{
				YFCException ex = new YFCException("YFS10190");
				ex.setAttribute( sQtyAttr, sQtyValue);
				throw ex;
			}
		}

	}


	/**
	 * Resolves the owner's enterprise: if the primary enterprise key is empty or equals the
	 * owner's own code, the owner is used; otherwise the primary enterprise is loaded.
	 */
	private PLTQueryBuilder getOwnerKeyClause(String sOwnerKey)
	{
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization((YFSContext)getDBContext(), sOwnerKey );
		YFS_Organization oEnterprise = null;
		if(YFCObject.isVoid(oOrg.getPrimary_Enterprise_Key()) || YFCObject.equals(oOrg.getPrimary_Enterprise_Key(),oOrg.getOrganization_Code()))
			oEnterprise = oOrg;
		else
			oEnterprise = YCPFactory.getInstance().getOrganization((YFSContext)getDBContext(), oOrg.getPrimary_Enterprise_Key() );
		PLTQueryBuilder bldr = getOwnerKeyWC(oEnterprise);
		return bldr;
	}

	/**
	 * The fragment begins with AND so it can follow another condition. For enterprise E1 it reads
	 * roughly AND ( OWNER_KEY = E1 OR OWNER_KEY = 'DEFAULT' ).
	 */
	PLTQueryBuilder getOwnerKeyWC(YFS_Organization oEnterprise)
	{
		// actions owned by the enterprise or by DEFAULT
		PLTQueryBuilder bldr= new PLTQueryBuilder(false);
		bldr.appendAND().appendOpenParenthesis().appendString("OWNER_KEY", "=", oEnterprise.getOrganization_Code());
		bldr.append(" OR OWNER_KEY = 'DEFAULT' )");

		return bldr;
	}



	private void validateAction(String sActionAttr,String sActionValue, PLTQueryBuilder bldrOrgClause)
	{
		// An empty action is allowed; otherwise the key must match an action row that passes the
		// owner clause, or YFS10423 is raised.
		if(!YFCObject.isVoid(sActionValue))
		{
			PLTQueryBuilder bldr = getActionWC(sActionValue,bldrOrgClause);
			YFS_Action oAction = YFS_ActionDBHome.getInstance().selectWithWhere((YFSContext)getDBContext(), bldr);
			if ( YFCObject.isVoid(oAction))
			{
					YFCException ex = new YFCException("YFS10423");
					ex.setAttribute(sActionAttr, sActionValue);
					throw ex;
			}
		}
	}

	PLTQueryBuilder getActionWC(String sActionValue,PLTQueryBuilder bldrOrgClause)
	{
		PLTQueryBuilder bldr = new PLTQueryBuilder((YFCEntityDBHome)YFS_ActionDBHome.getInstance());
		bldr.appendString("ACTION_KEY","=", sActionValue);
		// The ACTION_KEY condition comes first, so the shared clause's leading AND joins the two.
		bldr.appendQueryBuilder(bldrOrgClause);
		return bldr;
	}

}

/*
 * Checks item status rule XML before the superclass reads it into the record. For a new record,
 * the owner, ship node and item are checked against the database. For an existing record, the
 * input is pinned to the stored rule key and its key attributes are removed. In both cases,
 * maximum and minimum quantities and actions for slots 1 to 4 are then checked. Each action must
 * exist for the owner's enterprise or for the DEFAULT owner. Any failed check throws a
 * YFCException carrying the offending attribute.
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
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import java.util.List;

public class YFS_Item_Status_RulesImpl extends YFS_Item_Status_Rules
{

  public YFS_Item_Status_RulesImpl()
  {
  }

  /**
   * Validation runs before super.readXML because it may rewrite inElem, adding RuleKey and
   * stripping key attributes, and the superclass then reads the rewritten element.
   */
  public YFS_Item_Status_Rules readXML(YFCElement inElem)
  {
    validateInput(inElem);
    YFS_Item_Status_Rules oItemStatusRules = super.readXML(inElem);
    return oItemStatusRules;
  }

  private void validateInput(YFCElement inElem)
  {
    if(isNewRecord())
    {
      validateKeyAttributes(inElem.getAttribute("OwnerKey"), inElem.getAttribute("ShipnodeKey"), inElem.getAttribute("ItemId"));
    } else
    {
      // The stored rule key replaces whatever the caller sent. Owner, ship node and item
      // attributes are removed from the input before the superclass reads it.
      inElem.setAttribute("RuleKey", getRule_Key());
      if(inElem.hasAttribute("OwnerKey"))
        inElem.removeAttribute("OwnerKey");
      if(inElem.hasAttribute("ShipnodeKey"))
        inElem.removeAttribute("ShipnodeKey");
      if(inElem.hasAttribute("ItemId"))
        inElem.removeAttribute("ItemId");
    }
    validateOtherAttributes(inElem);
  }

  /**
   * Checks run in a fixed order: owner present, owner is an inventory organization, ship node
   * present and found, item present and found. The first failure throws, so later attributes go
   * unchecked.
   */
  private void validateKeyAttributes(String sOwnerKey, String sShipNodeKey, String sItemId)
  {
    YFS_Organization oOrg = null;
    if(YFCObject.isVoid(sOwnerKey))
    {
      YFCException ex = new YFCException("YFS10364");
      ex.setAttribute("OwnerKey", sOwnerKey);
      throw ex;
    }
    oOrg = YCPFactory.getInstance().getOrganization((YFSContext)getDBContext(), sOwnerKey);
    // The owner must resolve to an organization whose inventory organization code equals the owner
    // key itself. An owner "X" whose inventory organization is "Y" falls to the else branch and
    // raises YFS10395.
    if(!YFCObject.isVoid(oOrg) && YFCObject.equals(sOwnerKey, oOrg.getInventory_Organization_Code()))
    {
      if(YFCObject.isVoid(sShipNodeKey))
      {
        YFCException ex = new YFCException("YFS10364");
        ex.setAttribute("ShipnodeKey", sShipNodeKey);
        throw ex;
      }
      YFS_Ship_Node oShipNode = YCPFactory.getInstance().getShipNode((YFSContext)getDBContext(), sShipNodeKey);
      if(YFCObject.isVoid(oShipNode))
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
      PLTQueryBuilder qBldr = new PLTQueryBuilder(YFS_ItemDBHome.getInstance());
      qBldr.appendString("ITEM_ID", "=", sItemId);
      // The item is matched in the owner's catalog organization, not under the owner key, and only
      // items in group PROD count.
      qBldr.appendAND().appendString("ORGANIZATION_CODE", "=", oOrg.getCatalog_Organization_Code());
      qBldr.append(" AND ITEM_GROUP_CODE = 'PROD' ");
      List aItems = YFS_ItemDBHome.getInstance().listWithWhere((YFSContext)getDBContext(), qBldr, 0x7fffffff);
      // A null or empty result list means no such product item exists, so YFS10345 is raised with
      // the item id.
      if(YFCObject.isVoid(aItems) || aItems.size() == 0)
      {
        YFCException ex = new YFCException("YFS10345");
        ex.setAttribute("ItemId", sItemId);
        throw ex;
      }
    } else
    {
      YFCException ex = new YFCException("YFS10395");
      ex.setAttribute("OwnerKey", sOwnerKey);
      throw ex;
    }
  }

  private void validateOtherAttributes(YFCElement inElem)
  {
    String sOwnerKey = inElem.getAttribute("OwnerKey");
    // An existing record had OwnerKey stripped from the input in validateInput, so the stored
    // owner key is used instead.
    if(!isNewRecord())
      sOwnerKey = getOwner_Key();
    // The owner clause is built once and reused by all eight action checks in the loop.
    PLTQueryBuilder bldr = getOwnerKeyClause(sOwnerKey);
    // Slots run from 1 to 4. For i = 2 the checked attributes are MaximumQty2, MinimumQty2,
    // MaxAction2 and MinAction2.
    for(int i = 1; i < 5; i++)
    {
      String sMaxQtyAttr = "MaximumQty" + String.valueOf(i);
      validateQty(sMaxQtyAttr, inElem.getAttribute(sMaxQtyAttr));
      String sMinQtyAttr = "MinimumQty" + String.valueOf(i);
      validateQty(sMinQtyAttr, inElem.getAttribute(sMinQtyAttr));
      String sMaxActionAttr = "MaxAction" + String.valueOf(i);
      validateAction(sMaxActionAttr, inElem.getAttribute(sMaxActionAttr), bldr);
      String sMinActionAttr = "MinAction" + String.valueOf(i);
      validateAction(sMinActionAttr, inElem.getAttribute(sMinActionAttr), bldr);
    }

  }

  /**
   * A blank value is skipped, zero passes, and only a negative number raises YFS10190.
   */
  private void validateQty(String sQtyAttr, String sQtyValue)
  {
    if(!YFCObject.isVoid(sQtyValue))
    {
      double dMaxQty = Double.parseDouble(sQtyValue);
      if(dMaxQty < 0.0D)
      {
        YFCException ex = new YFCException("YFS10190");
        ex.setAttribute(sQtyAttr, sQtyValue);
        throw ex;
      }
    }
  }

  private PLTQueryBuilder getOwnerKeyClause(String sOwnerKey)
  {
    YFS_Organization oOrg = YCPFactory.getInstance().getOrganization((YFSContext)getDBContext(), sOwnerKey);
    YFS_Organization oEnterprise = null;
    // An organization with no primary enterprise, or whose primary enterprise is itself, acts as
    // its own enterprise. Otherwise the enterprise is loaded by key, so org "B" with enterprise
    // "A" yields a clause on "A".
    if(YFCObject.isVoid(oOrg.getPrimary_Enterprise_Key()) || YFCObject.equals(oOrg.getPrimary_Enterprise_Key(), oOrg.getOrganization_Code()))
    {
      oEnterprise = oOrg;
    } else
    {
      oEnterprise = YCPFactory.getInstance().getOrganization((YFSContext)getDBContext(), oOrg.getPrimary_Enterprise_Key());
    }
    PLTQueryBuilder bldr = getOwnerKeyWC(oEnterprise);
    return bldr;
  }

  PLTQueryBuilder getOwnerKeyWC(YFS_Organization oEnterprise)
  {
    PLTQueryBuilder bldr = new PLTQueryBuilder(false);
    // This yields the fragment "AND ( OWNER_KEY = <enterprise code> OR OWNER_KEY = 'DEFAULT' )".
    // It starts with AND so it can be appended after another condition.
    bldr.appendAND().appendOpenParenthesis().appendString("OWNER_KEY", "=", oEnterprise.getOrganization_Code());
    bldr.append(" OR OWNER_KEY = 'DEFAULT' )");
    return bldr;
  }

  private void validateAction(String sActionAttr, String sActionValue, PLTQueryBuilder bldrOrgClause)
  {
    // A blank action attribute is skipped. Otherwise the action must exist for the enterprise or
    // DEFAULT owner, or YFS10423 is raised.
    if(!YFCObject.isVoid(sActionValue))
    {
      PLTQueryBuilder bldr = getActionWC(sActionValue, bldrOrgClause);
      YFS_Action oAction = YFS_ActionDBHome.getInstance().selectWithWhere((YFSContext)getDBContext(), bldr);
      if(YFCObject.isVoid(oAction))
      {
        YFCException ex = new YFCException("YFS10423");
        ex.setAttribute(sActionAttr, sActionValue);
        throw ex;
      }
    }
  }

  PLTQueryBuilder getActionWC(String sActionValue, PLTQueryBuilder bldrOrgClause)
  {
    PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_ActionDBHome.getInstance());
    bldr.appendString("ACTION_KEY", "=", sActionValue);
    // The combined condition reads ACTION_KEY = value, followed by the AND-prefixed owner
    // fragment.
    bldr.appendQueryBuilder(bldrOrgClause);
    return bldr;
  }
}

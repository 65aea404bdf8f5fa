/*
 * Validates and defaults an item ship-node record as it is read from XML. Before the superclass
 * read, readXML fills missing effective dates and, when validation is requested, demands a
 * distribution rule id and owner key. It also forces a changed ActiveFlag to N unless it is Y, and
 * requires an ItemId plus a ship node or source organization. After the read, the owner, ship node
 * and source organization keys must exist. A ship node combined with a source organization is
 * rejected, and a source organization must keep inventory externally, which marks the record as
 * external.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Item_Ship_Node;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCErrorDetails;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.util.YFSAPILiterals;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

public class YFS_Item_Ship_NodeImpl extends YFS_Item_Ship_Node implements
		YFSAPILiterals, YFSErrors, YFSConsts {
	/* Helper method to default Dates */
	protected void defaultDate(YFCElement element, String field, YDate dvalue) {
		// A date is defaulted only when its attribute is void. New records always get the default;
		// existing records get it only when the element carries the attribute empty, so an update
		// that omits the field leaves it untouched.
		if (YFCObject.isVoid(element.getAttribute(field))) {
			if (this.isNewRecord()) {
				element.setAttribute(field, dvalue);
			} else {
				if (element.hasAttribute(field))
					element.setAttribute(field, dvalue);
			}
		}
	}

	public YFS_Item_Ship_Node readXML(YFCElement element) {
		// DefaultDates should go here
		defaultDate(element, "EffectiveStartDate",
				YDate.getLowDate());
		defaultDate(element, "EffectiveEndDate",
				YDate.getHighDate());

		if (element != null) {
			YFSContext oEnv = (YFSContext) getDBContext();
			String sValidateDistributionRule = element
					.getAttribute("ValidateDistributionRule");
			// Any value other than void or N turns the distribution rule check on.
			if (!YFCCommon.isVoid(sValidateDistributionRule)
					&& !YFCCommon.equals(sValidateDistributionRule, "N")) {
				String sDistRuleId = element
						.getAttribute("DistributionRuleId");
				String sOwnerKey = element
						.getAttribute("OwnerKey");
				if (YFCUtils.isVoid(sDistRuleId)) {
					YFCException ex = new YFCException("YFS10460");
					ex.setAttribute("DistributionRuleId", sDistRuleId);
					throw ex;
				}

				if (YFCUtils.isVoid(sOwnerKey)) {
					YFCException ex = new YFCException("YFS10460");
					ex.setAttribute("OwnerKey", sOwnerKey);
					throw ex;
				}

			}

			// When ActiveFlag has changed, any value other than Y, including an empty one, becomes
			// N.
			if (hasAttributeChanged("", "ActiveFlag")) {
				if (!YFCUtils.equals("Y",
						element.getAttribute("ActiveFlag"))) {
					if (element.hasAttribute("ActiveFlag"))
						element.removeAttribute("ActiveFlag");

					element.setAttribute("ActiveFlag", "N");
				}
			}

			// At least one of ship node and source organization is required; when both are void,
			// YFS10460 is raised carrying both values.
			if (YFCUtils.isVoid(element
					.getAttribute("ShipnodeKey"))
					&& YFCUtils.isVoid(element
							.getAttribute("SourceFromOrganization"))) {
				YFCException ex = new YFCException(
						"YFS10460");
				ex.setAttribute("ShipnodeKey", element
						.getAttribute("ShipnodeKey"));
				ex.setAttribute("SourceFromOrganization",
						element
								.getAttribute("SourceFromOrganization"));

				throw ex;
			}

			if (YFCUtils.isVoid(element
					.getAttribute("ItemId"))) {
				YFCException ex = new YFCException(
						"YFS10460");
				ex.setAttribute("Attribute", "ItemId");

				throw ex;
			}
		}

		// The superclass read comes after the element edits, so the defaulted dates and the
		// normalized flag are what get loaded, and the checks below read the loaded getters.
		YFS_Item_Ship_Node oOldEntity = super.readXML(element);

		// One buffer serves all the lookups; each failing check appends its own key and table
		// before throwing YFS10145.
		YFCDataBuf buff = new YFCDataBuf();
		if (!YFCUtils.isVoid(this.getOwner_Key())) {
			YFS_Organization o = YFS_OrganizationDBHome
					.getInstance().selectWithPK(this.getDBContext(),
							this.getOwner_Key());
			if (o == null) {
				buff.append("OwnerKey", this.getOwner_Key());
				buff.append("Table", "YFS_Organization");
				throw new YFCException().addError(new YFCErrorDetails(
						"YFS10145", buff.toString()));
			}
		}
		if (!YFCUtils.isVoid(this.getShipnode_Key())) {
			YFS_Ship_Node oShipNode = YFS_Ship_NodeDBHome
					.getInstance().selectWithPK(this.getDBContext(),
							this.getShipnode_Key());
			
			if (oShipNode == null) {
				buff.append("ShipNodeKey", this.getShipnode_Key());
				buff.append("Table", "YFS_Ship_Node");
				throw new YFCException().addError(new YFCErrorDetails(
						"YFS10145", buff.toString()));
			} else {
				// A found ship node together with a source organization raises YCP0059.
				if (!YFCUtils.isVoid(this.getSource_From_Organization())) {
					throw new YFCException("YCP0059");
				}
			}
		}

		if (!YFCUtils.isVoid(this.getSource_From_Organization())) {
			YFS_Organization o = YFS_OrganizationDBHome
					.getInstance().selectWithPK(this.getDBContext(),
							this.getSource_From_Organization());
			buff.append("Organization", this.getSource_From_Organization());
			buff.append("Table", "YFS_Organization");
			if (o == null) {
				throw new YFCException().addError(new YFCErrorDetails(
						"YFS10145", buff.toString()));
			} else {
				// A source organization whose external-inventory flag is not Y raises an error
				// that includes the flag; Y sets the record's external inventory flag.
				if (!o.getInventory_Kept_Externally().equals("Y")) {
					buff.append("ExternalInventoryOrg", o
							.getInventory_Kept_Externally());
					throw new YFCException(
							"", buff.toString());
				} else {
					this.setExternal_Inv_Org("Y");
				}
			}
		}
         
		return oOldEntity;
		
	}

}

/*
 * Maps resource pool attributes between XML and the stored attribute name and value pair. readXML
 * reads the element through the parent first and then, if a resource pool is attached, requires
 * the pool's purpose to be INVENTORY. Each recognized attribute present on the element is checked
 * against its allowed values and stored as the name and value pair. getXML does the reverse: it
 * writes the pair back as a single named attribute in place of the generic AttributeName and
 * AttributeValue.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Attr;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.inv.YFSResourcePoolAttributeCommon;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.util.List;

/**  The implementation class for YFS_Res_Pool_Attr extension
 */


public class YFS_Res_Pool_AttrImpl extends YFS_Res_Pool_Attr implements INVErrorCodes, INVLiterals, INVConstants {

	private static YFCLogCategory cat = YFCLogCategory.instance(YFS_Res_Pool_AttrImpl.class);


	@Override
	public YFS_Res_Pool_Attr readXML(YFCElement element) {
		
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Calling readXML of Res_Pool_AttrBase with element: " + element.toString());
		
		YFS_Res_Pool_Attr oldObj = super.readXML(element);
		
		YFS_Res_Pool rPool = getResourcePool();
		// Without a resource pool the read object is returned unvalidated, with the values
		// copied by super.readXML on the record.
		if (rPool == null) return oldObj;
		
		// The purpose check comes before any value check, so a non-inventory pool fails even when
		// its values are valid.
		validateResourcePoolAttributesForInventoryPurpose(rPool);

		// Attributes are visited in enum order. When several are present, each is validated but a
		// later match overwrites the stored pair, so only the last one is kept.
		for(YFSResourcePoolAttributeCommon.ValidResourcePoolAttribute attr : YFSResourcePoolAttributeCommon.ValidResourcePoolAttribute.values()) {
			String attribute = attr.name();
			if(element.hasAttribute(attribute)) {
				String value = element.getAttribute(attribute);
				validateAttributeValueForResourcePool(rPool, attribute, value);
				this.setAttribute_Name(attribute);
				this.setAttribute_Value(value);
				
				if(YFCLogUtil.isVerboseEnabled())
				cat.verbose("Attrbute: " + attribute +", Value: " + element.getAttribute(attribute));
			}
		}
		
		return oldObj;
	}

	@Override
	public YFCElement  getXML(YFCDocument doc, YFCElement template, String elementName) {
		YFCElement element = super.getXML(doc, template, elementName);
        // The named attribute is written only when both the name and the value are set.
        if(!(YFCCommon.isVoid(getAttribute_Name()) || YFCCommon.isVoid(getAttribute_Value())))
        {
            if(!YFCCommon.isVoid(template)) {
                // A template with no attributes admits everything; otherwise the attribute is
                // written only if the template names it. For example, a pair X and Y yields X="Y".
                if(template.getAttributes().size() == 0 || template.hasAttribute(getAttribute_Name())) {
					element.setAttribute(getAttribute_Name(), getAttribute_Value());
                }
            } else {
                element.setAttribute(getAttribute_Name(), getAttribute_Value());
            }
            // The generic columns are removed whenever a pair exists, even when the template
            // filtered out the named attribute.
            element.removeAttribute("AttributeName");
            element.removeAttribute("AttributeValue");
        }

		return element;
	}

	private static void validateResourcePoolAttributesForInventoryPurpose(YFS_Res_Pool oPool){
        // Any purpose other than INVENTORY, including a null one, raises INV93_001 with the pool's
        // identifying fields.
        if (!"INVENTORY".equals(oPool.getPurpose()))
        {
        	YFCException ye=new YFCException("INV93_001");
        	ye.setAttribute("CapacityOrganizationCode",oPool.getCapacity_Organization_Code());
            ye.setAttribute("Node", oPool.getNode_Key());
            ye.setAttribute("ResourcePoolId", oPool.getResource_Pool_Id());
            ye.setAttribute("Purpose", oPool.getPurpose());
            throw ye;
        }
    }

	public static void validateAttributeValueForResourcePool(YFS_Res_Pool rPool, String attribute, String value) {
		List<String> list = YFSResourcePoolAttributeCommon.getValidResourcePoolAttributeValues(attribute);

		// The error carries the allowed values as list text, so the caller sees which values would
		// be accepted.
		if (!list.contains(value)) {
			YFCException ye=new YFCException("INV93_002");
			ye.setAttribute("CapacityOrganizationCode", rPool.getCapacity_Organization_Code());
			ye.setAttribute("Node", rPool.getNode_Key());
			ye.setAttribute("ResourcePoolId", rPool.getResource_Pool_Id());
			ye.setAttribute("ResourcePoolKey", rPool.getResource_Pool_Key());
			ye.setAttribute("Attribute", attribute);
			ye.setAttribute("AttributeValue", value);
			ye.setAttribute("AllowedAttributeValues", list.toString());
			throw ye;
	   }
}



}

// Stand-in for the host platform: the attributes a resource pool may be restricted by, and their valid values.
package com.pelmevel.shared.inv;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Attr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class YFSResourcePoolAttributeCommon {
    /** Attributes, named as the XML attribute names. */
    public enum ValidResourcePoolAttribute {
        DeliveryMethod
    }

    /**
     * Valid values of an attribute: system property "yfs.resourcepool.attribute.&lt;Attribute&gt;.values"
     * (comma separated); delivery methods default to ship, pick up and deliver.
     */
    public static List<String> getValidResourcePoolAttributeValues(String sAttribute) {
        String def = ValidResourcePoolAttribute.DeliveryMethod.name().equals(sAttribute) ? "SHP,PICK,DEL" : "";
        String s = System.getProperty("yfs.resourcepool.attribute." + sAttribute + ".values", def);
        List<String> values = new ArrayList<String>();
        for (String v : Arrays.asList(s.split(","))) {
            if (v.trim().length() > 0) {
                values.add(v.trim());
            }
        }
        return values;
    }

    /**
     * The pools that serve any of the values: a pool with explicit values of the attribute serves
     * those; a pool without any serves every value.
     */
    public static Collection<YFS_Res_Pool> filterResourcePoolsByAttribute(Collection<YFS_Res_Pool> colPools,
            String sAttribute, Collection<String> colValues) {
        List<YFS_Res_Pool> result = new ArrayList<YFS_Res_Pool>();
        if (colPools == null) {
            return result;
        }
        for (YFS_Res_Pool oPool : colPools) {
            List<String> poolValues = new ArrayList<String>();
            List attrs = oPool.getResourcePoolAttributeList();
            if (attrs != null) {
                for (Object o : attrs) {
                    YFS_Res_Pool_Attr attr = (YFS_Res_Pool_Attr) o;
                    if (sAttribute.equals(attr.getAttribute_Name())) {
                        poolValues.add(attr.getAttribute_Value());
                    }
                }
            }
            if (poolValues.isEmpty() || colValues == null) {
                result.add(oPool);
                continue;
            }
            for (String v : colValues) {
                if (poolValues.contains(v)) {
                    result.add(oPool);
                    break;
                }
            }
        }
        return result;
    }
}

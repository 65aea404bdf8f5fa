// Stand-in for the host platform: an order line's date/node combinations that may consume resource pool capacity.
package com.pelmevel.shared.inv.struct;

import java.util.HashMap;
import java.util.Map;

public class INVDateNodeEligibilityStruct {
    public String orderLineKey;
    public String releaseLogicalKey;
    public String deliveryMethod;
    /** Keyed by date and node key; the value is the line's quantity for that combination. */
    public Map<String, Double> dateNodeKeysEligibleForResourcePoolConsumption = new HashMap<String, Double>();
}

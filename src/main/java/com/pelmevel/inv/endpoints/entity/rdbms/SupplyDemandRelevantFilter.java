package com.pelmevel.inv.endpoints.entity.rdbms;

import com.pelmevel.yfc.dblayer.RelevantFilter;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.util.YFCCommon;

import java.util.HashSet;
import java.util.Set;

/**
 * Filters the "Quantity" field and house keeping fields from the set of updated attributes.
 */
class SupplyDemandRelevantFilter implements RelevantFilter {

  /**
   * Returns a new set, leaving fullSet unchanged; an empty result still maps to a valid statement
   * that updates only quantity and housekeeping columns.
   */
  public Set<String> getRelevantChangedAttributes(Set<String> fullSet, YFCEntity<?> oEntity) {
    Set<String> relevantSet = new HashSet<String>();
    for(String sAttr : fullSet) {
      if (!YFCCommon.equals(sAttr, "Quantity")
          && !oEntity.isHouseKeepingField(sAttr))
      {
        relevantSet.add(sAttr);
      }
    }
    return relevantSet;
  }

}

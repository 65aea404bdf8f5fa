// Stand-in for the host platform: picks the changed attributes that matter for an update.
package com.pelmevel.yfc.dblayer;

import java.util.Set;

public interface RelevantFilter {
    Set<String> getRelevantChangedAttributes(Set<String> fullSet, YFCEntity<?> oEntity);
}

// Stand-in for the host platform: ranks candidates by their exact matches, the most important attributes first.
package com.pelmevel.ycp.util;

import java.util.List;

public class YCPPriorityMatchEvaluatorImpl {
    /**
     * Compares two candidates' matches (per criterion, sorted by priority: true = exact value, false =
     * blank wildcard). Negative when the first is the better match.
     */
    public int compare(List<YCPBestMatchCriteria> criteria, boolean[] a, boolean[] b) {
        int i = 0;
        while (i < criteria.size()) {
            int prio = criteria.get(i).getAttributePriority();
            int ca = 0;
            int cb = 0;
            int j = i;
            while (j < criteria.size() && criteria.get(j).getAttributePriority() == prio) {
                ca += a[j] ? 1 : 0;
                cb += b[j] ? 1 : 0;
                j++;
            }
            if (ca != cb) {
                return cb - ca;
            }
            i = j;
        }
        return 0;
    }
}

// Stand-in for the host platform: sorts candidate rows by how well they match the criteria (blank values are
// wildcards; a different value excludes the row).
package com.pelmevel.ycp.util;

import com.pelmevel.yfc.dblayer.YFCEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class YCPBestMatch {
    private YCPPriorityMatchEvaluatorImpl evaluator = new YCPPriorityMatchEvaluatorImpl();

    public void setMatchEvaluator(YCPPriorityMatchEvaluatorImpl evaluator) {
        this.evaluator = evaluator;
    }

    private static String valueOf(Object candidate, String attr) {
        Object v = ((YFCEntity) candidate).getAttrForXMLName(attr);
        return v == null ? "" : String.valueOf(v).trim();
    }

    /** The matching candidates, best first. */
    public List getSortedListForBestMatchCriteria(List candidates, List criteriaList) {
        final List<YCPBestMatchCriteria> criteria = new ArrayList<YCPBestMatchCriteria>();
        for (Object o : criteriaList) {
            criteria.add((YCPBestMatchCriteria) o);
        }
        Collections.sort(criteria, new Comparator<YCPBestMatchCriteria>() {
            public int compare(YCPBestMatchCriteria x, YCPBestMatchCriteria y) {
                return x.getAttributePriority() - y.getAttributePriority();
            }
        });
        final List<Object> matching = new ArrayList<Object>();
        final List<boolean[]> flags = new ArrayList<boolean[]>();
        for (Object c : candidates) {
            boolean[] f = new boolean[criteria.size()];
            boolean ok = true;
            for (int i = 0; i < criteria.size() && ok; i++) {
                String v = valueOf(c, criteria.get(i).getAttributeName());
                if (v.length() == 0) {
                    f[i] = false;
                } else if (criteria.get(i).getPossibleValues().contains(v)) {
                    f[i] = true;
                } else {
                    ok = false;
                }
            }
            if (ok) {
                matching.add(c);
                flags.add(f);
            }
        }
        List<Integer> idx = new ArrayList<Integer>();
        for (int i = 0; i < matching.size(); i++) {
            idx.add(i);
        }
        Collections.sort(idx, new Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                return evaluator.compare(criteria, flags.get(x), flags.get(y));
            }
        });
        List sorted = new ArrayList();
        for (Integer i : idx) {
            sorted.add(matching.get(i));
        }
        return sorted;
    }
}

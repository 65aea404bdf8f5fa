// Stand-in for the host platform: one attribute a best match looks at, its priority and the values that match.
package com.pelmevel.ycp.util;

import java.util.ArrayList;
import java.util.List;

public class YCPBestMatchCriteria {
    private String attributeName;
    private int attributePriority;
    private final List<String> possibleValues = new ArrayList<String>();

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /** 1 is the most important. */
    public int getAttributePriority() {
        return attributePriority;
    }

    public void setAttributePriority(int attributePriority) {
        this.attributePriority = attributePriority;
    }

    public void appendPossibleValues(String value) {
        possibleValues.add(value);
    }

    public List<String> getPossibleValues() {
        return possibleValues;
    }
}

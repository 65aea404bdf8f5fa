// Stand-in for the host platform: a solver problem; it is told about every change of its variables.
package com.pelmevel.ycp.solver;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class YCPSlvProblem implements PropertyChangeListener {
    private final List<PropertyChangeEvent> changes = new ArrayList<PropertyChangeEvent>();

    public void propertyChange(PropertyChangeEvent evt) {
        changes.add(evt);
    }

    /** The variable changes seen so far, in order. */
    public List<PropertyChangeEvent> getChanges() {
        return new ArrayList<PropertyChangeEvent>(changes);
    }
}

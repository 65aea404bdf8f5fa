// Stand-in for the host platform: a double solver variable that tells its problem when it changes.
package com.pelmevel.ycp.solver;

import java.beans.PropertyChangeEvent;

public class YCPSlvDouble {
    private final YCPSlvProblem problem;
    private double value;

    public YCPSlvDouble(YCPSlvProblem problem) {
        this.problem = problem;
    }

    public YCPSlvDouble(YCPSlvProblem problem, double value) {
        this.problem = problem;
        this.value = value;
    }

    public YCPSlvProblem getProblem() {
        return problem;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double newValue) {
        double old = value;
        value = newValue;
        if (problem != null && old != newValue) {
            problem.propertyChange(new PropertyChangeEvent(this, "value", Double.valueOf(old), Double.valueOf(newValue)));
        }
    }
}

// Stand-in for the host platform: marks an object whose changes the solver audits.
package com.pelmevel.ycp.solver;

public interface YCPSlvAuditSupport {
}

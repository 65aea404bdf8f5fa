// Stand-in for the host platform: inventory constants INVRuleDefn.
package com.pelmevel.shared.inv;

public interface INVRuleDefn {
}

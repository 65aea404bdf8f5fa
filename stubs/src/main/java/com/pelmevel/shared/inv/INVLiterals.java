// Stand-in for the host platform: literals of the inventory module.
package com.pelmevel.shared.inv;

/** The module implements this constant interface but reads none of its constants, so it declares none. */
public interface INVLiterals {
}

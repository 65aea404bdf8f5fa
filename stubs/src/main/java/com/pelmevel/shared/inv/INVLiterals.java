// Stand-in for the host platform: inventory constants INVLiterals.
package com.pelmevel.shared.inv;

public interface INVLiterals {
}

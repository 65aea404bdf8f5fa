// Stand-in for the host platform: inventory constants INVErrorCodes.
package com.pelmevel.shared.inv;

public interface INVErrorCodes {
}

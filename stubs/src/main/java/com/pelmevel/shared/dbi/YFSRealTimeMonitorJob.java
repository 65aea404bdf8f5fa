// Stand-in for the host platform: marker of entities watched by the real-time monitor.
package com.pelmevel.shared.dbi;

public interface YFSRealTimeMonitorJob {
}

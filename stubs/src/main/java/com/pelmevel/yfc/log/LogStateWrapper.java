// Stand-in for the host platform: carries the caller's log state into a task run on another thread.
package com.pelmevel.yfc.log;

import java.util.concurrent.Callable;

public class LogStateWrapper<T> implements Callable<T> {

    /** The log group of the thread that captured it. */
    public static class LogState {
        private final String group;
        private final String name;

        LogState(String group, String name) {
            this.group = group;
            this.name = name;
        }

        public String getGroup() {
            return group;
        }

        public String getName() {
            return name;
        }
    }

    private final LogState state;
    private final Callable<T> task;

    public LogStateWrapper(LogState state, Callable<T> task) {
        this.state = state;
        this.task = task;
    }

    public static LogState getLogState() {
        return new LogState(YFCLogRegistry.getCurrentGroup(), YFCLogRegistry.getCurrentName());
    }

    public T call() throws Exception {
        boolean pushed = state != null && state.group != null;
        if (pushed) {
            YFCLogRegistry.add(state.group, state.name);
        }
        try {
            return task.call();
        } finally {
            if (pushed) {
                YFCLogRegistry.remove(state.group, state.name);
            }
        }
    }
}

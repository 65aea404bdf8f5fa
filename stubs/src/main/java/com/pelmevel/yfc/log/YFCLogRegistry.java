// Stand-in for the host platform: per-thread stack of log groups (for example "UE" while a user exit runs).
package com.pelmevel.yfc.log;

import java.util.ArrayDeque;
import java.util.Deque;

public class YFCLogRegistry {
    private static final ThreadLocal<Deque<String[]>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static void add(String group, String name) {
        STACK.get().push(new String[] {group, name});
    }

    /** Removes the most recent entry of this group and name. */
    public static void remove(String group, String name) {
        java.util.Iterator<String[]> it = STACK.get().iterator();
        while (it.hasNext()) {
            String[] e = it.next();
            if (e[0].equals(group) && (name == null ? e[1] == null : name.equals(e[1]))) {
                it.remove();
                return;
            }
        }
    }

    /** The group of the most recent entry, or null. */
    public static String getCurrentGroup() {
        String[] top = STACK.get().peek();
        return top == null ? null : top[0];
    }

    public static String getCurrentName() {
        String[] top = STACK.get().peek();
        return top == null ? null : top[1];
    }
}

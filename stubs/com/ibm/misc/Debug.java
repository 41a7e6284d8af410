// Stand-in for com.ibm.misc.Debug (an outside package no registry serves): method tracing.
// getInstance returns null (no tracing) unless the system property "com.ibm.misc.Debug" is
// set to "all" or to a comma-separated list holding the component name; then each call
// prints one line to System.err.
package com.ibm.misc;

public final class Debug {
    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    /** A tracer for the component, or null when tracing was not asked for. */
    public static Debug getInstance(String component) {
        String want = System.getProperty("com.ibm.misc.Debug");
        if (want == null || want.isEmpty())
            return null;
        for (String w : want.split(",")) {
            w = w.trim();
            if (w.equalsIgnoreCase("all") || w.equals(component))
                return new Debug(component);
        }
        return null;
    }

    public void entry(long type, String className, String method, Object... args) {
        print("entry", className, method, args);
    }

    public void exit(long type, String className, String method, Object... result) {
        print("exit", className, method, result);
    }

    public void text(long type, String className, String method, Object... text) {
        print("text", className, method, text);
    }

    public void exception(long type, String className, String method, Throwable t) {
        print("exception", className, method, new Object[] {t});
    }

    private void print(String kind, String className, String method, Object[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(component).append("] ").append(kind).append(' ')
          .append(className).append('.').append(method);
        if (args != null && args.length > 0)
            sb.append(' ').append(java.util.Arrays.deepToString(args));
        System.err.println(sb);
    }
}

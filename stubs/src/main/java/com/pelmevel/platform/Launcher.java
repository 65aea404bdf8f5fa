// Stand-in for the host platform: the start that loads the module, runs its initializers and calls one of its entry points.
package com.pelmevel.platform;

import com.pelmevel.interop.japi.YIFClientFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.YCPBaseAgent;
import com.pelmevel.ycp.bcsupport.YCPBCApiSupport;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.ui.backend.YCPGenericMasterData;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.util.YFSInitializer;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Usage: {@code api <ApiName> <input.xml>}, {@code agent <agent class> <criteria.xml>},
 * {@code convert <converter class> <input.xml>} (an API version converter) or
 * {@code ui <back-end class> <method> <input.xml>} (a UI back-end).
 * Settings (system properties): yfs.db.url (the database), yfs.seed (the seed SQL files, comma-separated,
 * default examples/seed.sql).
 */
public final class Launcher {
    /** The module's timer task that writes the buffered velocity of items (the platform's configuration). */
    static final String VELOCITY_DUMP_TIMER = "com.pelmevel.inv.core.INVItemNodeVelocityDumpCacheImpl";

    private Launcher() {
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /** Runs one entry point and prints its output; returns the exit code. */
    public static int run(String[] args, PrintStream out) {
        String kind = args.length > 0 ? args[0] : "";
        if (args.length != ("ui".equals(kind) ? 4 : 3) || !List.of("api", "agent", "convert", "ui").contains(kind)) {
            out.println("usage: api <ApiName> <input.xml> | agent <agent class> <criteria.xml>"
                + " | convert <converter class> <input.xml> | ui <back-end class> <method> <input.xml>");
            return 2;
        }
        YFSContext ctx = null;
        try {
            Connection conn = YFCDBContext.openConnection();
            loadSeed(conn);
            ctx = new YCPContext(conn, "admin", args[1]);
            YFSInitializer.initialize();
            Document input = YFCDocument.getDocumentFor(Files.newInputStream(Path.of(args[args.length - 1]))).getDocument();
            Object output;
            if ("api".equals(kind)) {
                output = YIFClientFactory.getInstance().getLocalApi().invoke(ctx, args[1], input);
            } else if ("agent".equals(kind)) {
                YCPBaseAgent agent = (YCPBaseAgent) Class.forName(args[1]).getDeclaredConstructor().newInstance();
                output = "<AgentRun JobsExecuted=\"" + agent.run(ctx, input) + "\"/>";
            } else if ("convert".equals(kind)) {
                output = ((YCPBCApiSupport) Class.forName(args[1]).getDeclaredConstructor().newInstance()).execute(ctx, input);
            } else {
                YCPGenericMasterData backEnd = (YCPGenericMasterData) Class.forName(args[1]).getDeclaredConstructor().newInstance();
                backEnd.setContext(ctx);
                try {
                    output = backEnd.getClass().getMethod(args[2], YFCDocument.class).invoke(backEnd, YFCDocument.getDocumentFor(input));
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            ctx.commit();
            runPendingTimerWork();
            if (output instanceof Document) {
                out.println(YFCDocument.getDocumentFor((Document) output));
            } else if (output != null) {
                out.println(output);
            }
            return 0;
        } catch (Throwable t) {
            if (ctx != null) {
                ctx.rollback();
            }
            YFCException e = t instanceof YFCException ? (YFCException) t : new YFCException(t);
            out.println(e.getXMLErrorBuf());
            return 1;
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /** The module's timer work (its velocity dumps, every 5 minutes) runs once before the process ends. */
    static void runPendingTimerWork() throws ReflectiveOperationException {
        ((Runnable) Class.forName(VELOCITY_DUMP_TIMER).getMethod("getInstance").invoke(null)).run();
    }

    /** Loads the seed files (comma-separated) into a database that holds no organization yet. */
    static void loadSeed(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM YFS_ORGANIZATION")) {
            rs.next();
            if (rs.getInt(1) > 0) {
                return;
            }
        }
        try (Statement st = conn.createStatement()) {
            for (String file : System.getProperty("yfs.seed", "examples/seed.sql").split(",")) {
                Path seed = Path.of(file.trim());
                if (!Files.exists(seed)) {
                    continue;
                }
                for (String sql : Files.readString(seed).split(";\\s*(\\r?\\n|$)")) {
                    if (!sql.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        }
        conn.commit();
    }
}

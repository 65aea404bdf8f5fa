// Stand-in for the host platform: the start that loads the module, runs its initializers and calls an API or an agent.
package com.pelmevel.platform;

import com.pelmevel.interop.japi.YIFClientFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.YCPBaseAgent;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.util.YFSInitializer;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Document;

/**
 * Usage: {@code api <ApiName> <input.xml>} or {@code agent <agent class> <criteria.xml>}.
 * Settings (system properties): yfs.db.url (the database), yfs.seed (the seed SQL files, comma-separated,
 * default examples/seed.sql).
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /** Runs one entry point and prints its output; returns the exit code. */
    public static int run(String[] args, PrintStream out) {
        if (args.length != 3 || !("api".equals(args[0]) || "agent".equals(args[0]))) {
            out.println("usage: api <ApiName> <input.xml> | agent <agent class> <criteria.xml>");
            return 2;
        }
        YFSContext ctx = null;
        try {
            Connection conn = YFCDBContext.openConnection();
            loadSeed(conn);
            ctx = new YCPContext(conn, "admin", args[1]);
            YFSInitializer.initialize();
            Document input = YFCDocument.getDocumentFor(Files.newInputStream(Path.of(args[2]))).getDocument();
            if ("api".equals(args[0])) {
                Document output = YIFClientFactory.getInstance().getLocalApi().invoke(ctx, args[1], input);
                ctx.commit();
                if (output != null) {
                    out.println(YFCDocument.getDocumentFor(output));
                }
            } else {
                YCPBaseAgent agent = (YCPBaseAgent) Class.forName(args[1]).getDeclaredConstructor().newInstance();
                out.println("<AgentRun JobsExecuted=\"" + agent.run(ctx, input) + "\"/>");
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

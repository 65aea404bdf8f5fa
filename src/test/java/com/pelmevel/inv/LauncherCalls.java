package com.pelmevel.inv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelmevel.platform.Launcher;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** The tests' calls of the start, each test class on a database of its own, and their reads of its output and rows. */
public final class LauncherCalls {
    /**
     * Set by useDatabase; query, count and sql need it set first.
     */
    private static String url;

    private LauncherCalls() {
    }

    /** An in-memory database of that name, seeded with examples/seed.sql and then the given seed file. */
    public static void useDatabase(String name, String seed) {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, since each
        // query opens and closes its own. Nulls sort as the highest values.
        url = "jdbc:h2:mem:" + name + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";
        System.setProperty("yfs.db.url", url);
        // examples/seed.sql loads first, then the given files in their comma-separated order.
        System.setProperty("yfs.seed", "examples/seed.sql," + seed);
    }

    /** The XML as an input file. */
    public static String input(String xml) throws IOException {
        Path p = Files.createTempFile("input", ".xml");
        p.toFile().deleteOnExit();
        Files.writeString(p, xml);
        return p.toString();
    }

    /** Runs the start and returns its output's root element (null for none); the exit code must be the one expected. */
    public static YFCElement run(int expectedExit, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream flushes automatically, and its bytes are decoded as UTF-8 below.
        int exit = Launcher.run(args, new PrintStream(out, true, StandardCharsets.UTF_8));
        String text = out.toString(StandardCharsets.UTF_8);
        // The message carries the arguments and the whole output, so a failing exit shows why.
        assertEquals(expectedExit, exit, String.join(" ", args) + ": " + text);
        // Blank output, or the bare text null, gives null instead of a parse error.
        return text.isBlank() || "null".equals(text.trim()) ? null : YFCDocument.getDocumentFor(text).getDocumentElement();
    }

    public static YFCElement api(int expectedExit, String apiName, String xml) throws IOException {
        return run(expectedExit, "api", apiName, input(xml));
    }

    public static YFCElement api(String apiName, String xml) throws IOException {
        return api(0, apiName, xml);
    }

    /** The code of the output's last error (an error may come with details of its own). */
    public static String errorCode(String apiName, String xml) throws IOException {
        // Expects exit 1. An output with no Error element makes the get below throw.
        List<String> codes = values(api(1, apiName, xml), "Error", "ErrorCode");
        return codes.get(codes.size() - 1);
    }

    /** The attribute of each child element of that name, in order. */
    public static List<String> values(YFCElement parent, String child, String attr) {
        List<String> l = new ArrayList<String>();
        for (YFCElement e : parent.getChildren(child)) {
            l.add(e.getAttribute(attr));
        }
        return l;
    }

    /** The first column of the query's rows, as text. */
    public static List<String> query(String select, String... binds) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection(url, "sa", ""); PreparedStatement ps = c.prepareStatement(select)) {
            for (int i = 0; i < binds.length; i++) {
                // JDBC parameters count from 1, and each bind is set as text.
                ps.setString(i + 1, binds[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
        }
        return rows;
    }

    public static int count(String select, String... binds) throws SQLException {
        // Only the first row's first column is read, so a query with no rows throws.
        return Integer.parseInt(query(select, binds).get(0));
    }

    public static void sql(String... statements) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            for (String s : statements) {
                c.createStatement().execute(s);
            }
        }
    }
}

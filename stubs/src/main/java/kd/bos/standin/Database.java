// Stand-in for the platform's database layer: the one H2 database behind DB, TX and the ORM.
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class Database {
    /** The JDBC URL is a setting; the default is an in-memory database that lives as long as the JVM. */
    public static final String URL_PROPERTY = "bos.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:bos;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static final Pattern TOP = Pattern.compile("(?i)\\btop\\s+(\\d+)\\s*,\\s*(\\d+)");
    private static final Pattern TS = Pattern.compile("\\{ts\\s*'([^']*)'\\s*}");
    private static final ThreadLocal<Deque<Connection>> TX = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean ready;

    private Database() {
    }

    public interface Work<T> {
        T run(Connection con) throws SQLException;
    }

    /** Runs the work on the connection of the current transaction, or on a connection of its own. */
    public static <T> T with(Work<T> work) {
        init();
        Connection txCon = TX.get().peek();
        try {
            if (txCon != null) {
                return work.run(txCon);
            }
            try (Connection con = open()) {
                return work.run(con);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Starts a transaction; a required one joins the transaction already running on this thread. */
    public static boolean begin(boolean requiresNew) {
        init();
        Deque<Connection> stack = TX.get();
        if (!requiresNew && !stack.isEmpty()) {
            return false;
        }
        try {
            Connection con = open();
            con.setAutoCommit(false);
            stack.push(con);
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Ends the transaction that begin started on this thread. */
    public static void end(boolean rollback) {
        Connection con = TX.get().pop();
        try {
            if (rollback) {
                con.rollback();
            } else {
                con.commit();
            }
            con.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Rewrites the KSQL forms the code uses into what H2 takes. */
    public static String ksql(String sql) {
        Matcher m = TS.matcher(sql);
        sql = m.replaceAll("TIMESTAMP '$1'");
        m = TOP.matcher(sql);
        if (m.find()) {
            String count = m.group(1);
            String offset = m.group(2);
            sql = m.replaceFirst("");
            sql = sql + " OFFSET " + offset + " ROWS FETCH NEXT " + count + " ROWS ONLY";
        }
        return sql;
    }

    public static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(ksql(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
            }
        }
        return ps;
    }

    /** Reads a whole result: the column labels, then one array per row. */
    public static List<Object[]> read(ResultSet rs, List<String> labels) throws SQLException {
        int n = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= n; i++) {
            labels.add(rs.getMetaData().getColumnLabel(i));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }

    public static long nextId() {
        return with(con -> {
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR SEQ_STANDIN_ID")) {
                rs.next();
                return rs.getLong(1);
            }
        });
    }

    private static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
    }

    /** Creates the sequence, runs the parts' .sql files and creates a table for each entity's metadata. */
    private static synchronized void init() {
        if (ready) {
            return;
        }
        ready = true;
        try (Connection con = open(); Statement st = con.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS SEQ_STANDIN_ID START WITH 100001");
            for (File f : metadataFiles(".sql")) {
                for (String stmt : read(f).split(";")) {
                    if (!stmt.trim().isEmpty()) {
                        st.execute(stmt);
                    }
                }
            }
            for (File f : metadataFiles(".json")) {
                String number = f.getName().substring(0, f.getName().length() - 5);
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(number);
                // a form over another entity gives that entity, whose own file makes its tables
                if (type != null && type.getAlias() != null && type.getName().equalsIgnoreCase(number)) {
                    Store.createTables(st, type);
                }
            }
        } catch (SQLException | IOException e) {
            ready = false;
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static String read(File f) throws IOException {
        try (InputStream in = f.toURI().toURL().openStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static List<File> metadataFiles(String suffix) throws IOException {
        List<File> files = new ArrayList<>();
        Enumeration<URL> dirs = Database.class.getClassLoader().getResources("metadata");
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            if (!"file".equals(url.getProtocol())) {
                continue;
            }
            try {
                File[] list = new File(url.toURI()).listFiles((d, name) -> name.endsWith(suffix));
                if (list != null) {
                    java.util.Arrays.sort(list);
                    files.addAll(java.util.Arrays.asList(list));
                }
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return files;
    }
}

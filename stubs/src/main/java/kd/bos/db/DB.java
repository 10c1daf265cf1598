/* Stand-in for the platform: runs SQL unchanged on H2 over JDBC (URL from system property mc.db.url);
   the module's schema.sql and preset.sql are loaded on first use. */
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TXHandle;

public class DB {
    private static Connection shared;
    private static boolean loaded;

    /** Opens a new connection; the first one loads the schema and preset data. Used by TXHandle. */
    public static synchronized Connection connect() {
        try {
            String url = System.getProperty("mc.db.url", "jdbc:h2:file:./target/mcdb");
            Connection conn = DriverManager.getConnection(url, "sa", "");
            if (!loaded) {
                try (Statement st = conn.createStatement()) {
                    st.execute("RUNSCRIPT FROM 'classpath:/schema.sql' CHARSET 'UTF-8'");
                    st.execute("RUNSCRIPT FROM 'classpath:/preset.sql' CHARSET 'UTF-8'");
                }
                loaded = true;
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the database: " + e.getMessage(), e);
        }
    }

    /**
     * The route is not used here, and algoKey only labels errors; the platform runs the query on
     * the database the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                RowMap row = new RowMap();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof Clob) {
                        Clob clob = (Clob) v;
                        v = clob.getSubString(1, (int) clob.length());
                    }
                    row.put(md.getColumnLabel(i).toLowerCase(), v);
                }
                rows.add(row);
            }
            return new ListDataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        Connection conn = TXHandle.current();
        if (conn == null) {
            synchronized (DB.class) {
                if (shared == null) {
                    shared = connect();
                }
                conn = shared;
            }
        }
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v != null && !(v instanceof Number) && !(v instanceof String)) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    /** A row keyed by lower-case column label. */
    private static class RowMap extends LinkedHashMap<String, Object> implements Row {
        public Object get(String field) {
            return super.get(field.toLowerCase());
        }

        public Long getLong(String field) {
            Object v = get(field);
            if (v == null || v instanceof Number) {
                return v == null ? null : ((Number) v).longValue();
            }
            return Long.valueOf(v.toString().trim());
        }

        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }

        public Date getDate(String field) {
            return (Date) get(field);
        }
    }

    private static class ListDataSet implements DataSet {
        private final Iterator<Row> cursor;
        private final List<Row> rows;

        ListDataSet(List<Row> rows) {
            this.rows = rows;
            this.cursor = rows.iterator();
        }

        public Iterator<Row> iterator() {
            return rows.iterator();
        }

        public boolean hasNext() {
            return cursor.hasNext();
        }

        public Row next() {
            return cursor.next();
        }

        /**
         * Does nothing here; the platform's DataSet releases its underlying resources on close.
         */
        public void close() {
        }
    }
}

/* Stand-in for the platform: an entity mapped to a table (field x = column fx, id = fid) plus its
   "_l" table for multi-language fields; reads and writes its data objects on the database. */
package kd.bos.entity;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class MainEntityType {
    private final String name;
    private final String table;
    private final Set<String> columns;
    private final Set<String> flags;
    private final Set<String> localeColumns;

    /** columns / localeColumns: lower-case column names of the table and of its _l table; flags: char(1) columns. */
    MainEntityType(String name, String table, Set<String> columns, Set<String> flags, Set<String> localeColumns) {
        this.name = name;
        this.table = table;
        this.columns = columns;
        this.flags = flags;
        this.localeColumns = localeColumns;
    }

    /** The app of the entity: the part of its number before the first '_'. */
    public String getBizAppNumber() {
        // Derived here from the entity number alone; the platform reads the app from the entity's
        // metadata.
        int i = name.indexOf('_');
        return i > 0 ? name.substring(0, i) : name;
    }

    /** Rows of the given fields (all when null, blank or "*"), multi-language fields in the current locale. */
    public DataSet query(String fields, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        String sep = "";
        for (String f : fieldNames(fields)) {
            sql.append(sep).append(expr(f)).append(" \"").append(f).append('"');
            sep = ", ";
        }
        sql.append(" from ").append(table).append(" t");
        if (!localeColumns.isEmpty()) {
            sql.append(" left join ").append(table).append("_l l on l.fid = t.fid and l.flocaleid = ?");
            params.add(RequestContext.get().getLang().toString());
        }
        sql.append(where(filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sep = " order by ";
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+", 2);
                sql.append(sep).append(expr(parts[0])).append(parts.length > 1 ? " " + parts[1] : "");
                sep = ", ";
            }
        }
        if (top > 0) {
            sql.append(" limit ").append(top);
        }
        return DB.queryDataSet(name, DBRoute.workflow, sql.toString(), params.toArray());
    }

    /** Data objects with the given fields and always id; multi-language fields carry every locale. */
    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy, int top) {
        List<String> names = fieldNames(fields);
        if (names.stream().noneMatch("id"::equalsIgnoreCase)) {
            names.add(0, "id");
        }
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        for (Row row : query(String.join(",", names), filters, orderBy, top)) {
            DynamicObject obj = new DynamicObject(this);
            for (String f : names) {
                String col = column(f);
                Object v = row.get(f);
                if (localeColumns.contains(col) && !columns.contains(col)) {
                    v = new LocaleString();
                } else if (flags.contains(col) && v != null) {
                    v = "1".equals(v);
                }
                obj.set(f, v);
            }
            objs.put(row.get("id"), obj);
        }
        if (!objs.isEmpty() && names.stream().anyMatch(f -> isLocale(column(f)))) {
            StringBuilder sql = new StringBuilder("select * from ").append(table).append("_l where fid in (");
            sql.append(marks(objs.size())).append(')');
            for (Row row : DB.queryDataSet(name, DBRoute.workflow, sql.toString(), objs.keySet().toArray())) {
                DynamicObject obj = objs.get(row.get("fid"));
                for (String f : names) {
                    if (isLocale(column(f))) {
                        ((LocaleString) obj.get(f)).setItem(row.getString("flocaleid"), row.getString(column(f)));
                    }
                }
            }
        }
        return objs.values().toArray(new DynamicObject[0]);
    }

    /** Inserts the object (new id when it has none) or updates the columns of its properties. */
    public void save(DynamicObject obj) {
        long id = obj.getLong("id");
        boolean exists = id != 0 && DB.queryDataSet(name, DBRoute.workflow,
                "select fid from " + table + " where fid = ?", id).hasNext();
        if (id == 0) {
            id = DBServiceHelper.genGlobalLongId();
            obj.set("id", id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        Map<String, Object> locales = new HashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            String col = column(e.getKey());
            Object v = e.getValue();
            if (col.equals("fid")) {
                continue;
            } else if (columns.contains(col)) {
                cols.add(col);
                vals.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            } else if (localeColumns.contains(col)) {
                locales.put(col, v);
            }
        }
        vals.add(id);
        if (exists && !cols.isEmpty()) {
            DB.execute(DBRoute.workflow, "update " + table + " set " + String.join(" = ?, ", cols)
                    + " = ? where fid = ?", vals.toArray());
        } else if (!exists) {
            cols.add("fid");
            DB.execute(DBRoute.workflow, "insert into " + table + " (" + String.join(", ", cols) + ") values ("
                    + marks(cols.size()) + ")", vals.toArray());
        }
        for (Map.Entry<String, Object> e : locales.entrySet()) {
            Map<?, ?> texts = e.getValue() instanceof Map ? (Map<?, ?>) e.getValue()
                    : new LocaleString(e.getValue() == null ? null : e.getValue().toString());
            for (Map.Entry<?, ?> t : texts.entrySet()) {
                DB.execute(DBRoute.workflow, "merge into " + table + "_l (fid, flocaleid, " + e.getKey()
                        + ") key(fid, flocaleid) values (?, ?, ?)", id, t.getKey(), t.getValue());
            }
        }
    }

    /** Deletes the rows (and their multi-language rows) that match the filters; returns how many. */
    public int delete(QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (Row row : query("id", filters, null, 0)) {
            ids.add(row.get("id"));
        }
        if (!ids.isEmpty()) {
            String in = " where fid in (" + marks(ids.size()) + ")";
            DB.execute(DBRoute.workflow, "delete from " + table + in, ids.toArray());
            if (!localeColumns.isEmpty()) {
                DB.execute(DBRoute.workflow, "delete from " + table + "_l" + in, ids.toArray());
            }
        }
        return ids.size();
    }

    private boolean isLocale(String col) {
        return localeColumns.contains(col) && !columns.contains(col);
    }

    private static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    private static String column(String field) {
        return "f" + field.trim().toLowerCase();
    }

    private String expr(String field) {
        String col = column(field);
        if (columns.contains(col)) {
            return "t." + col;
        }
        if (localeColumns.contains(col)) {
            return "l." + col;
        }
        throw new IllegalArgumentException("entity " + name + " has no field " + field.trim());
    }

    private List<String> fieldNames(String fields) {
        List<String> names = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || fields.trim().equals("*")) {
            Set<String> all = new LinkedHashSet<>(columns);
            all.addAll(localeColumns);
            all.forEach(c -> names.add(c.substring(1)));
        } else {
            for (String f : fields.split(",")) {
                if (!f.trim().isEmpty()) {
                    names.add(f.trim());
                }
            }
        }
        return names;
    }

    private String where(QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        String sep = " where ";
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f == null) {
                continue;
            }
            String col = expr(f.getProperty());
            String cp = f.getCP().trim().toLowerCase();
            Object v = f.getValue();
            sql.append(sep);
            sep = " and ";
            if (cp.equals("in") || cp.equals("not in")) {
                List<Object> items = items(v);
                if (items.isEmpty()) {
                    sql.append(cp.equals("in") ? "1 = 0" : "1 = 1");
                    continue;
                }
                sql.append(col).append(' ').append(cp).append(" (")
                        .append(marks(items.size())).append(')');
                params.addAll(items);
            } else if (v == null) {
                sql.append(col).append(cp.equals("=") ? " is null" : " is not null");
            } else {
                sql.append(col).append(' ').append(cp).append(" ?");
                params.add(v instanceof ILocaleString ? v.toString() : v);
            }
        }
        return sql.toString();
    }

    private static List<Object> items(Object v) {
        List<Object> items = new ArrayList<>();
        if (v instanceof Collection) {
            items.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                items.add(Array.get(v, i));
            }
        } else if (v != null) {
            items.add(v);
        }
        return items;
    }
}

/* Stand-in for the platform: entity types built from entities.properties (entity -> table; unlisted
   entities use their own name) and the tables' columns on the database. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Properties TABLES = new Properties();

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entities.properties")) {
            if (in != null) {
                TABLES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::build);
    }

    private static MainEntityType build(String entity) {
        String table = TABLES.getProperty(entity, entity).trim();
        Set<String> columns = new LinkedHashSet<>();
        Set<String> flags = new LinkedHashSet<>();
        Set<String> localeColumns = new LinkedHashSet<>();
        String sql = "select table_name, column_name, data_type, character_maximum_length from information_schema.columns"
                + " where table_schema = 'PUBLIC' and table_name in (upper(?), upper(?)) order by ordinal_position";
        for (Row row : DB.queryDataSet("metadata", DBRoute.workflow, sql, table, table + "_l")) {
            String col = row.getString("column_name").toLowerCase();
            if (row.getString("table_name").equalsIgnoreCase(table)) {
                columns.add(col);
                // A char(1) column is taken as a boolean flag only from its column type here; the
                // platform gets field types from the entity's metadata.
                if ("CHARACTER".equals(row.getString("data_type")) && Long.valueOf(1).equals(row.getLong("character_maximum_length"))) {
                    flags.add(col);
                }
            } else if (!col.equals("fid") && !col.equals("flocaleid")) {
                localeColumns.add(col);
            }
        }
        // Bill or plain entity is decided here only by an fbillno column, not by the entity's
        // metadata as on the platform.
        return columns.contains("fbillno") ? new BillEntityType(entity, table, columns, flags, localeColumns)
                : new MainEntityType(entity, table, columns, flags, localeColumns);
    }
}

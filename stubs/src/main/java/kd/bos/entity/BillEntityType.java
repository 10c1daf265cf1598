/* Stand-in for the platform: the entity type of a bill (its table has a bill number column). */
package kd.bos.entity;

import java.util.Set;

public class BillEntityType extends MainEntityType {
    BillEntityType(String name, String table, Set<String> columns, Set<String> flags, Set<String> localeColumns) {
        super(name, table, columns, flags, localeColumns);
    }
}

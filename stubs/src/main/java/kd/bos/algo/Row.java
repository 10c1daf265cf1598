/* Stand-in for the platform: one result row, read by column label ignoring case. */
package kd.bos.algo;

import java.util.Date;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}

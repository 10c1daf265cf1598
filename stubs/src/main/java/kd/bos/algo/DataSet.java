/* Stand-in for the platform: a query result, read row by row (by for-each or hasNext/next). */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    Iterator<Row> iterator();

    boolean hasNext();

    Row next();

    void close();
}

/* Stand-in for the platform: the logger interface the module writes to. */
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);
}

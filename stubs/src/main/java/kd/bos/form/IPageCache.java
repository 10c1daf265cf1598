/* Stand-in for the platform: the string cache of one page. */
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);
}

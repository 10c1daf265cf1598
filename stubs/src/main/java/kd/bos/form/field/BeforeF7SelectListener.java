/* Stand-in for the platform: called before a base-data picker (F7) opens. */
package kd.bos.form.field;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}

/* Stand-in for the platform: a control of a form, known by its key. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** What a user's click on this control does in the given view; plain controls do nothing. */
    public void click(IFormView view) {
    }
}

/* Stand-in for the platform: a button that tells its click listeners when clicked. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    private final List<ClickListener> listeners = new ArrayList<>();

    public Button(String key) {
        super(key);
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    @Override
    public void click(IFormView view) {
        for (ClickListener listener : listeners) {
            listener.click(new EventObject(this));
        }
    }
}

/* Stand-in for the platform: a base-data field whose click opens a picker (F7) of its entity. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;

public class BasedataEdit extends Control {
    private final String baseEntity;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, String baseEntity) {
        super(key);
        this.baseEntity = baseEntity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void click(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(baseEntity);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(new BeforeF7SelectEvent(this, parameter));
        }
        view.showForm(parameter);
    }
}

/* Stand-in for the platform: the base of form plugins, bound to one view. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;

public class AbstractFormPlugin implements ClickListener {
    private FormView view;

    public void setView(FormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public DataModel getModel() {
        return view.getModel();
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) view.getControl(key);
    }

    public IPageCache getPageCache() {
        return view.getService(IPageCache.class);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            ((Button) view.getControl(key)).addClickListener(this);
        }
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void click(EventObject evt) {
    }
}

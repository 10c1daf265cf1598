/* Stand-in for the platform: a form view as plugins see it. */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Control;

public interface IFormView {
    void setStatus(OperationStatus status);

    void setVisible(Boolean visible, String... keys);

    FormShowParameter getFormShowParameter();

    void showMessage(String message);

    Control getControl(String key);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    IFormView getParentView();

    <T> T getService(Class<T> type);

    IFormView getViewNoPlugin(String pageId);

    void activate();

    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    String getPageId();
}

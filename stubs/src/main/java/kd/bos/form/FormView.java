/* Stand-in for the platform: a form view (model, controls, cache, what it showed) and the start's form run. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {
    // Every view opened in this run, by page id.
    private static final Map<String, FormView> VIEWS = new HashMap<>();

    private final FormShowParameter parameter;
    private final FormView parent;
    private final DataModel model = new DataModel();
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Boolean> visible = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final PageCache pageCache = new PageCache();
    private final List<String> messages = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    private final List<FormShowParameter> forms = new ArrayList<>();
    private OperationStatus status;

    /** Opens a view of the parameter's form: typed model values (from values, may be null) and controls. */
    public FormView(FormShowParameter parameter, FormView parent, Map<String, Object> values) {
        this.parameter = parameter;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        VIEWS.put(parameter.getPageId(), this);
        JSONObject form = FormMetadataCache.getForm(parameter.getFormId());
        if (form == null) {
            return;
        }
        Map<String, Object> given = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (values != null) {
            given.putAll(values);
        }
        // A field is "key": "type" or "key": "type:base entity" (basedata, mulbasedata).
        form.getJSONObject("fields").forEach((key, type) -> {
            String[] t = type.toString().split(":");
            model.values.put(key, typed(t, given.get(key)));
            if (t.length > 1) {
                controls.put(key, new BasedataEdit(key, t[1]));
            }
        });
        form.getJSONObject("controls").forEach((key, type) -> controls.put(key, "button".equals(type)
                ? new Button(key) : "html".equals(type) ? new Html(key) : new Control(key)));
        controls.keySet().forEach(key -> visible.put(key, Boolean.TRUE));
    }

    private static Object typed(String[] type, Object v) {
        switch (type[0]) {
            case "boolean":
                return v != null && TypeUtils.castToBoolean(v);
            case "multilang":
                if (v instanceof Map) {
                    LocaleString text = new LocaleString();
                    ((Map<?, ?>) v).forEach((locale, s) -> text.setItem(locale.toString(),
                            s == null ? null : s.toString()));
                    return text;
                }
                return v == null ? new LocaleString() : new LocaleString(v.toString());
            case "basedata":
                return v == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(v.toString()), type[1]);
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection();
                if (v != null) {
                    for (Object id : (List<?>) v) {
                        DynamicObject row = new DynamicObject(type[1]);
                        row.set("fbasedataid", typed(new String[] {"basedata", type[1]}, id));
                        rows.add(row);
                    }
                }
                return rows;
            default:
                return v == null ? null : v.toString();
        }
    }

    public DataModel getModel() {
        return model;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(pageCache) ? type.cast(pageCache) : null;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    @Override
    public void activate() {
        actions.add("activate");
    }

    @Override
    public void sendFormAction(IFormView view) {
        actions.add("sendFormAction " + view.getPageId());
    }

    /** Shows a form: records its parameter and opens its view (without plugin) under its page id. */
    @Override
    public void showForm(FormShowParameter parameter) {
        forms.add(parameter);
        new FormView(parameter, this, null);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    /**
     * The start's form command: opens the form with its plugin inside a message list inside a message
     * center, runs its events and the clicks the JSON names, and prints the view's state. JSON:
     * {"customParams": {..}, "values": {field: value}, "click": "key"} or "clicks": ["key", ..].
     */
    public static void run(String formId, String json) throws ReflectiveOperationException {
        JSONObject in = JSON.parseObject(json);
        FormShowParameter centerParameter = new FormShowParameter();
        centerParameter.setFormId("wf_msg_center");
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("bos_list");
        listParameter.setBillFormId("wf_msg_message");
        FormView list = new FormView(listParameter, new FormView(centerParameter, null, null), null);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (in.containsKey("customParams")) {
            parameter.setCustomParams(new LinkedHashMap<>(in.getJSONObject("customParams")));
        }
        JSONObject form = FormMetadataCache.getForm(formId);
        if (form == null) {
            throw new IllegalArgumentException("no view shipped for form " + formId);
        }
        // A form bound to an entity opens on the stored record its pkId names (model fields from the record);
        // "values" fill forms without one.
        Map<String, Object> data = in.getJSONObject("values");
        Object pkId = parameter.getCustomParam("pkId");
        if (form.getString("entity") != null && pkId != null && !form.getJSONObject("fields").isEmpty()) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(pkId, form.getString("entity"));
            data = record == null ? null : record.values();
        }
        FormView view = new FormView(parameter, list, data);
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(form.getString("plugin"))
                .getDeclaredConstructor().newInstance();
        plugin.setView(view);
        EventObject e = new EventObject(view);
        plugin.registerListener(e);
        plugin.afterCreateNewData(e);
        plugin.afterBindData(e);
        List<String> clicks = in.containsKey("clicks") ? in.getJSONArray("clicks").toJavaList(String.class)
                : in.containsKey("click") ? List.of(in.getString("click")) : List.of();
        for (String key : clicks) {
            Control control = view.getControl(key);
            if (control == null) {
                throw new IllegalArgumentException("no control " + key + " on form " + formId);
            }
            control.click(view);
        }
        BeforeClosedEvent closed = new BeforeClosedEvent(view);
        plugin.beforeClosed(closed);

        Map<String, Object> state = view.shown();
        Map<String, Object> values = new LinkedHashMap<>();
        view.model.values.forEach((key, v) -> values.put(key, printable(v)));
        state.put("values", values);
        state.put("visible", view.visible);
        Map<String, Object> html = new LinkedHashMap<>();
        view.controls.values().stream().filter(c -> c instanceof Html)
                .forEach(c -> html.put(c.getKey(), ((Html) c).getContent()));
        state.put("html", html);
        state.put("pageCache", view.pageCache.map);
        state.put("status", view.status);
        state.put("checkDataChange", closed.isCheckDataChange());
        state.put("parents", List.of(list.shown(), list.parent.shown()));
        System.out.println(JSON.toJSONString(state, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }

    // What this view showed: messages, notifications, forms opened (all their parameters), actions.
    private Map<String, Object> shown() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("formId", parameter.getFormId());
        state.put("pageId", getPageId());
        state.put("messages", messages);
        state.put("notifications", notifications);
        List<Object> opened = new ArrayList<>();
        for (FormShowParameter p : forms) {
            JSONObject entry = (JSONObject) JSON.toJSON(p, new SerializeConfig(true));
            entry.put("kind", p.getClass().getSimpleName());
            entry.put("actions", VIEWS.get(p.getPageId()).actions);
            opened.add(entry);
        }
        state.put("forms", opened);
        state.put("actions", actions);
        return state;
    }

    private static Object printable(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(printable(row.getDynamicObject("fbasedataid")));
            }
            return ids;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof ILocaleString ? v.toString() : v;
    }
}

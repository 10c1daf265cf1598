/* Stand-in for the platform: the start, playing the host's part (forms, service calls, queue, SQL). */
package kd.bos.host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormView;
import kd.bos.mq.MQFactory;
import kd.bos.service.ServiceFactory;

public class Main {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: form <formId> '<json>' | call <class> <method> '<json array>'"
                    + " | mq <queue> <body class> '<json>' | sql '<statement>'");
            return;
        }
        switch (args[0]) {
            case "form":
                FormView.run(args[1], args.length > 2 ? args[2] : "{}");
                break;
            case "call":
                System.out.println(print(call(args[1], args[2], args.length > 3 ? args[3] : "[]")));
                break;
            case "mq":
                String[] queue = args[1].split("/");
                // "@type" gives a nested body its class, as a real queue keeps it.
                Object body = JSON.parseObject(args.length > 3 ? args[3] : "{}", Class.forName(args[2]),
                        Feature.SupportAutoType);
                MQFactory.get().createSimplePublisher(queue.length > 1 ? queue[0] : "workflow",
                        queue[queue.length - 1]).publish(body);
                System.out.println(MQFactory.lastOutcome());
                break;
            case "sql":
                String sql = args[1].trim();
                if (sql.toLowerCase().startsWith("select")) {
                    try (DataSet ds = DB.queryDataSet("start", DBRoute.workflow, sql, new Object[0])) {
                        System.out.println(print(ds));
                    }
                } else {
                    System.out.println(DB.execute(DBRoute.workflow, sql, new Object[0]));
                }
                break;
            default:
                System.out.println("unknown use: " + args[0]);
        }
    }

    private static Object call(String className, String methodName, String json) throws Exception {
        Class<?> type = Class.forName(className);
        JSONArray values = JSON.parseArray(json);
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != values.size()) {
                continue;
            }
            Object[] params = new Object[values.size()];
            Type[] types = method.getGenericParameterTypes();
            try {
                for (int i = 0; i < params.length; i++) {
                    Object v = values.get(i);
                    params[i] = v == null ? null : JSON.parseObject(JSON.toJSONString(v), types[i]);
                }
            } catch (RuntimeException e) {
                continue;
            }
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                target = type.isInterface() ? ServiceFactory.getService(type)
                        : type.getDeclaredConstructor().newInstance();
            }
            return method.invoke(target, params);
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + values.size() + " arguments");
    }

    private static String print(Object result) {
        if (result instanceof Iterable && !(result instanceof List)) {
            JSONArray rows = new JSONArray();
            ((Iterable<?>) result).forEach(rows::add);
            result = rows;
        }
        return JSON.toJSONString(result, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat);
    }
}

/* Stand-in for the platform: creates the implementation bound to a service interface in bindings.properties. */
package kd.bos.service;

import java.io.InputStream;
import java.util.Properties;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        Properties bindings = new Properties();
        try (InputStream in = ServiceFactory.class.getClassLoader().getResourceAsStream("bindings.properties")) {
            if (in != null) {
                bindings.load(in);
            }
            String impl = bindings.getProperty("service." + type.getName());
            if (impl == null) {
                throw new IllegalStateException("no implementation bound to " + type.getName());
            }
            return type.cast(Class.forName(impl.trim()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException("cannot create service " + type.getName(), e);
        }
    }
}

/* Stand-in for the platform: creates an object of a named class through its no-arg constructor. */
package kd.bos.workflow.engine.impl.util;

public class ReflectUtil {
    public static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot instantiate " + className, e);
        }
    }
}

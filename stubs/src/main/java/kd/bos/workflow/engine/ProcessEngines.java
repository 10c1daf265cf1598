/* Stand-in for the platform: starts the one in-process task engine on first use. */
package kd.bos.workflow.engine;

public class ProcessEngines {

    private static ProcessEngine engine;

    public static synchronized boolean isInitialized() {
        return engine != null;
    }

    public static synchronized void init() {
        if (engine == null) {
            engine = new ProcessEngine();
        }
    }

    public static synchronized ProcessEngine getDefaultProcessEngine() {
        init();
        return engine;
    }
}

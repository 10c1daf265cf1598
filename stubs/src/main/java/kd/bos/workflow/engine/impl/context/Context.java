/* Stand-in for the platform: hands out the command context the module's commands run with. */
package kd.bos.workflow.engine.impl.context;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class Context {

    private static final CommandContext COMMAND_CONTEXT = new CommandContext();

    public static CommandContext getCommandContext() {
        return COMMAND_CONTEXT;
    }
}

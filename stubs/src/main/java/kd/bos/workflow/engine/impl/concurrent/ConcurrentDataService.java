/* Stand-in for the platform: records gathered requests (log and in-memory list) instead of queueing them. */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConcurrentDataService {
    private static final Log LOG = LogFactory.getLog(ConcurrentDataService.class);
    private static final List<String> GATHERED = new CopyOnWriteArrayList<>();

    public static ConcurrentDataService create() {
        return new ConcurrentDataService();
    }

    public void gatherConcurrentData(Long userId, Object data, ConcurrentBizType type, Map<String, Object> params) {
        String request = type + " user=" + userId + " data=" + data + " params=" + params;
        GATHERED.add(request);
        LOG.info("gathered concurrent data: " + request);
    }

    /** Requests gathered in this process, oldest first. */
    public static List<String> gathered() {
        return GATHERED;
    }
}

/* Stand-in for the platform: records gathered requests in the log instead of queueing them. */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConcurrentDataService {
    private static final Log LOG = LogFactory.getLog(ConcurrentDataService.class);

    public static ConcurrentDataService create() {
        return new ConcurrentDataService();
    }

    public void gatherConcurrentData(Long userId, Object data, ConcurrentBizType type, Map<String, Object> params) {
        LOG.info("gathered concurrent data: " + type + " user=" + userId + " data=" + data + " params=" + params);
    }
}

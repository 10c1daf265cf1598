/*
 * Sorts caller-supplied message ids into those that match a row of wf_msg_message and those that
 * do not. It uses a single database query over the plausible ids, and the ids keep their input
 * order. castLongToObj widens a Long list to an Object list and turns null into an empty list.
 */
package kd.bos.workflow.message.service.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers for the message-center API.
 */
public class MsgCenterAPIUtils {

    private MsgCenterAPIUtils() {
    }

    public static List<Object> castLongToObj(List<Long> ids) {
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    /**
     * Splits the ids into "rightIds" (live messages of wf_msg_message) and "errorIds" (null, not
     * positive or unknown ids), keeping the given order.
     */
    public static Map<String, List<Long>> checkAndFilterMessageIds(List<Long> ids) {
        // Null and non-positive ids are left out of the query; if none remain, the query is
        // skipped and every id ends up in errorIds.
        List<Long> candidates = new ArrayList<>();
        for (Long id : ids) {
            if (id != null && id > 0) {
                candidates.add(id);
            }
        }
        Set<Long> existing = new HashSet<>();
        if (!candidates.isEmpty()) {
            // One query with an "in" filter fetches only the ids that exist, so the cost does not
            // grow with one query per id.
            for (DynamicObject message : QueryServiceHelper.query("wf_msg_message", "id",
                    new QFilter[]{new QFilter("id", "in", candidates)})) {
                existing.add(message.getLong("id"));
            }
        }
        List<Long> rightIds = new ArrayList<>();
        List<Long> errorIds = new ArrayList<>();
        // Walks the original list again, not the candidate list, so order and duplicates are kept:
        // with input [5, null, -1, 9] and only 5 stored, rightIds is [5] and errorIds is [null,
        // -1, 9].
        for (Long id : ids) {
            if (id != null && existing.contains(id)) {
                rightIds.add(id);
            } else {
                errorIds.add(id);
            }
        }
        Map<String, List<Long>> result = new HashMap<>(2);
        result.put("rightIds", rightIds);
        result.put("errorIds", errorIds);
        return result;
    }
}

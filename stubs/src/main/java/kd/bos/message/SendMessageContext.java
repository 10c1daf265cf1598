/* Stand-in for the platform: look-ups shared by one send (types, entities, sender names), filled on demand. */
package kd.bos.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class SendMessageContext {

    private final List<MessageInfo> messageInfos;
    private final Map<String, Map> typeMapping = new HashMap<>();
    private final Map<String, MainEntityType> entityMapping = new HashMap<>();
    private final Map<Long, ILocaleString> senderMapping = new HashMap<>();
    /** Keys already looked up, so that a miss is not looked up again. */
    private final Set<String> looked = new HashSet<>();

    public SendMessageContext(List<MessageInfo> messageInfos) {
        this.messageInfos = messageInfos;
    }

    /** Message type number (blank counts as "message") -> type info with "channels". */
    public Map<String, Map> getTypeMapping() {
        for (MessageInfo m : messageInfos) {
            String type = MessageUtils.isEmpty(m.getType()) ? "message" : m.getType();
            if (looked.add("type " + type)) {
                Map<String, Object> info = MessageUtils.getMessageTypeInfo(type);
                if (info != null) {
                    typeMapping.put(type, info);
                }
            }
        }
        return typeMapping;
    }

    public Map<String, MainEntityType> getEntityMapping() {
        for (MessageInfo m : messageInfos) {
            String entity = m.getEntityNumber();
            if (MessageUtils.isNotEmpty(entity) && looked.add("entity " + entity)) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                try {
                    type.query("id", null, null, 1).close();
                    entityMapping.put(entity, type);
                } catch (RuntimeException e) {
                    // no table: no such entity
                }
            }
        }
        return entityMapping;
    }

    /** Sender id -> user name, for the senders found in bos_user. */
    public Map<Long, ILocaleString> getSenderMapping() {
        List<Long> ids = new ArrayList<>();
        for (MessageInfo m : messageInfos) {
            if (m.getSenderId() != null && looked.add("sender " + m.getSenderId())) {
                ids.add(m.getSenderId());
            }
        }
        if (!ids.isEmpty()) {
            for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id, name",
                    new QFilter[] {new QFilter("id", "in", ids)})) {
                senderMapping.put(user.getLong("id"), user.getLocaleString("name"));
            }
        }
        return senderMapping;
    }
}

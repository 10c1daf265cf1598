/*
 * Fills the read-only view of a duplicated message record. After binding, it switches the view to
 * view-only and turns the comma-separated receiver ids and the sender id into user names, loaded
 * from bos_user in one query. It writes those names to sendername and receivername. beforeClosed
 * then turns off the close-time change check, because these writes change the model.
 */
package kd.bos.workflow.message.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 
 * <p>前端消息重发复制记录Plugin接口
 *
 */
public class MessageDuplicateLogPlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(MessageDuplicateLogPlugin.class);

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String SEPARATOR = ",";

    @Override
    public void afterBindData(EventObject e) {
		this.getView().setStatus(OperationStatus.VIEW);
    	
        List<Long> userIds = new ArrayList<>();
        String receiverIds = (String) this.getModel().getValue("receiver");
        if (WfUtils.isNotEmpty(receiverIds)) {
            String[] rIds = receiverIds.split(SEPARATOR);
            try {
                userIds.addAll(Stream.of(rIds).map(item -> Long.parseLong(item)).collect(Collectors.toList()));
                // Keeps only the first 100 receiver ids, so 150 ids become 100, plus possibly the
                // sender added below. If any id fails to parse, the error is only logged and the
                // list stays empty, because addAll runs only after the whole stream has parsed.
                userIds = userIds.size() > 100 ? userIds.subList(0, 100) : userIds;
            } catch (Exception ex) {
            	logger.info("afterBindData occur error" + ex.getMessage()); 
			}
        }

        boolean senderReceiveMsg = false;
        String senderId = (String) this.getModel().getValue("sender");
        // An empty sender or "0" means a system send. Otherwise the sender is queried along with
        // the receivers but added only if it is not already one of them. The flag records that
        // case so its name can be put back after the filter below.
        if (WfUtils.isNotEmpty(senderId) && !senderId.equals("0")) {
            if (userIds.contains(Long.parseLong(senderId))) {
                senderReceiveMsg = true;
            } else {
                userIds.add(Long.valueOf(Long.parseLong(senderId)));
            }
        }
        
        // With no ids, nothing is loaded and both name fields keep their bound values, even for a
        // system sender.
        if(userIds.isEmpty()) {
        	return;
        }

        QFilter[] filters = {new QFilter(ID, "in", userIds)};
        DynamicObject[] userDatas = BusinessDataServiceHelper.load("bos_user", ID + ", " + NAME, filters);
        if (userDatas == null || userDatas.length == 0) {
            return;
        }

        DynamicObject sender = null;
        if (WfUtils.isNotEmpty(senderId) && !senderId.equals("0")) {
            sender = Stream.of(userDatas).filter(user -> user.getString(ID).equals(senderId)).findFirst().orElse(null);
            if (sender != null) {
                this.getModel().setValue("sendername", sender.getLocaleString(NAME).toString());
            }
        } else {
            ILocaleString senderName = WfUtils.getPromptWordLocaleString("系统发送", "MessageListPlugin_1", "bos-wf-message");
            this.getModel().setValue("sendername", senderName.toString());
        }

        // Drops the sender's row by comparing ids as strings. Its name is appended again only when
        // it was also a receiver, so receivers "1,2" with sender "2" give a list ending with user
        // 2's name.
        List<String> receiverNames = Stream.of(userDatas).filter(user -> !user.getString(ID).equals(senderId))
                .map(user -> user.getLocaleString(NAME).toString()).collect(Collectors.toList());
        if (sender != null && senderReceiveMsg) {
            receiverNames.add(sender.getLocaleString(NAME).toString());
        }
        // If no user names were found, the raw id string is shown instead.
        if (receiverNames == null || receiverNames.isEmpty()) {
            this.getModel().setValue("receivername", receiverIds);
        } else {
            this.getModel().setValue("receivername", String.join(SEPARATOR, receiverNames));
        }
    }

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Stops the names set during binding from counting as unsaved edits when the view closes.
		e.setCheckDataChange(false);
    }
}

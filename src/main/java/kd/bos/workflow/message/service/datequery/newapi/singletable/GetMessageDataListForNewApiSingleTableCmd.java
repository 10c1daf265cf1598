package kd.bos.workflow.message.service.datequery.newapi.singletable;

import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataListForNewApiMultipTableCmd;

/**
 * One page of the user's messages of one type, newest first, read from the receiver table alone
 * (with its row in the user's language). Result: {data: rows holding id and the requested list
 * fields (all message list fields when none are requested), count: number of matching messages}.
 */
public class GetMessageDataListForNewApiSingleTableCmd extends GetMessageDataListForNewApiMultipTableCmd {

    public GetMessageDataListForNewApiSingleTableCmd(MessageCenterParams messageCenterParams, String messageType) {
        // The list is built on the single-table count, so both read the receiver tables only.
        super(messageCenterParams, new GetMessageDataCountForNewApiSingleTableCmd(messageCenterParams, messageType));
    }
}

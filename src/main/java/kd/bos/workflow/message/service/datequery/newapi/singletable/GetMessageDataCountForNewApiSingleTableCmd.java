package kd.bos.workflow.message.service.datequery.newapi.singletable;

import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataCountForNewApiMultipTableCmd;

/**
 * Number of the user's messages of one type (message, notice, ...), read from the receiver table
 * alone (with its row in the user's language).
 */
public class GetMessageDataCountForNewApiSingleTableCmd extends GetMessageDataCountForNewApiMultipTableCmd {

    public GetMessageDataCountForNewApiSingleTableCmd(MessageCenterParams messageCenterParams, String messageType) {
        // Alias c: the receiver row holds type, sender, date, entity and source. The title falls
        // back to the receiver's own ftitle when there is no row in the user's language. The join
        // holds the single language placeholder that from() expects first.
        super(messageCenterParams, messageType, "c", "coalesce(b.ftitle, c.ftitle)",
                " left join t_wf_msgreceiver_l b on b.fid = c.fid and b.flocaleid = ?");
    }
}

/* Stand-in for the platform: channel look-ups over the cached msg_channel rows. */
package kd.bos.message.channel;

import kd.bos.message.SendMessageContext;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;

public class MessageChannelUtils {

    /** Drops the cached channel tag key only; the channels' own entries stay (MsgServiceCacheMrg clears them). */
    public static void clearMsgChannelTagKeyInCache() {
        MsgServiceCacheHelper.deleteCache("msg_channel_tagkey");
    }

    /** The channel's configuration, or null when it does not exist or is not enabled. */
    public static MsgChannelInfo getChannelConfig(String channel) {
        MsgChannelInfo info = MsgServiceCache.getMsgChannel(channel);
        return info != null && info.isEnable() ? info : null;
    }

    /** Only the email channel carries attachments. */
    public static boolean isEmailChannel(String channel, SendMessageContext ctx) {
        return "email".equalsIgnoreCase(channel);
    }
}

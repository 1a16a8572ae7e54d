// Stand-in for the host message center: keeps each message sent as a row of msg_message.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MessageCenterServiceHelper {

    /**
     * Keeps every message that has at least one receiver. A message without one is not kept and
     * is listed with its reason under "data" -> "failMsgs"; "success" is true only when no message
     * failed.
     */
    public static Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
        HRBaseServiceHelper messageHelper = new HRBaseServiceHelper("msg_message");
        Map<MessageInfo, String> failMsgs = new LinkedHashMap<>();
        List<DynamicObject> messageDys = new ArrayList<>();
        Date sendTime = new Date();
        for (MessageInfo messageInfo : messageInfos) {
            if (messageInfo.getUserIds() == null || messageInfo.getUserIds().isEmpty()) {
                failMsgs.put(messageInfo, "The message \"" + textOf(messageInfo.getMessageTitle()) + "\" has no receiver.");
                continue;
            }
            DynamicObject messageDy = messageHelper.generateEmptyDynamicObject();
            messageDy.set("title", toLocaleString(messageInfo.getMessageTitle()));
            messageDy.set("content", toLocaleString(messageInfo.getMessageContent()));
            messageDy.set("userids", SerializationUtils.toJsonString(messageInfo.getUserIds()));
            messageDy.set("notifytype", messageInfo.getNotifyType());
            messageDy.set("sendername", messageInfo.getSenderName());
            messageDy.set("entitynumber", messageInfo.getEntityNumber());
            messageDy.set("bizdataid", messageInfo.getBizDataId());
            messageDy.set("type", messageInfo.getType());
            messageDy.set("tag", messageInfo.getTag());
            messageDy.set("sendtime", sendTime);
            messageDys.add(messageDy);
        }
        if (!messageDys.isEmpty()) {
            // Saving the rows is all that happens here, and no receiver is notified, whereas the
            // host message center delivers each message to its receivers.
            messageHelper.save(messageDys.toArray(new DynamicObject[0]));
        }

        Map<String, Object> result = new HashMap<>();
        result.put("success", failMsgs.isEmpty());
        if (!failMsgs.isEmpty()) {
            Map<String, Object> data = new HashMap<>();
            data.put("failMsgs", failMsgs);
            result.put("data", data);
        }
        return result;
    }

    private static LocaleString toLocaleString(ILocaleString text) {
        if (text == null || text instanceof LocaleString) {
            return (LocaleString) text;
        }
        return new LocaleString(text.getLocaleValue());
    }

    private static String textOf(ILocaleString text) {
        return text == null ? "" : text.getLocaleValue();
    }
}

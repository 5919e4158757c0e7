/*
 * Stand-in for the host application's notifications: prints each message's type and text on
 * standard output.
 */
package cn.zennonix.wutheringwavestool.base;

import cn.zennonix.wutheringwavestool.model.message.MessageInfo;

public class NotificationManager {

    public static void message(MessageInfo messageInfo) {
        System.out.println("[" + messageInfo.getType() + "] " + messageInfo.getMessage());
    }
}

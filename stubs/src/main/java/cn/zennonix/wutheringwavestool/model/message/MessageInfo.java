/*
 * Stand-in for the host application's notification message: a type and a text.
 */
package cn.zennonix.wutheringwavestool.model.message;

public class MessageInfo {

    private final MessageType type;
    private final String message;

    public MessageInfo(MessageType type, String message) {
        this.type = type;
        this.message = message;
    }

    public static MessageInfo success(String message) {
        return new MessageInfo(MessageType.SUCCESS, message);
    }

    public static MessageInfo error(String message) {
        return new MessageInfo(MessageType.ERROR, message);
    }

    public static MessageInfo warning(String message) {
        return new MessageInfo(MessageType.WARNING, message);
    }

    public static MessageInfo info(String message) {
        return new MessageInfo(MessageType.INFO, message);
    }

    public MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}

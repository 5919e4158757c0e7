/*
 * Stand-in for the host application's notification types.
 */
package cn.zennonix.wutheringwavestool.model.message;

public enum MessageType {
    SUCCESS, ERROR, WARNING, INFO
}

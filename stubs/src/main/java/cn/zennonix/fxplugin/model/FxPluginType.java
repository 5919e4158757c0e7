/*
 * Stand-in for the host application's plug-in type: VIEW means run returns a node to show.
 */
package cn.zennonix.fxplugin.model;

public enum FxPluginType {
    VIEW
}

/*
 * Stand-in for the host application's settings: the language is the default locale.
 */
package cn.zennonix.wutheringwavestool.base;

import java.util.Locale;

public class Config {

    public static final Config setting = new Config();

    public Locale getLanguage() {
        return Locale.getDefault();
    }
}

/*
 * Stand-in for the host application's plug-in interface: only the methods that the plug-ins
 * override. The host creates a plug-in, registers its callbacks, calls run and shows the node that
 * a VIEW plug-in returns.
 */
package cn.zennonix.fxplugin;

import cn.zennonix.fxplugin.model.FxPluginType;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public interface FxPlugin {

    Optional<String> getPId();

    Optional<String> getName();

    Optional<String> getVersion();

    Optional<String> getAuthor();

    Optional<String> getDescription();

    Optional<Map<String, Object>> getData();

    FxPluginType getType();

    Optional<Object> run(Map<String, Object> map);

    void setOnFinished(Consumer<Object> consumer);

    void setOnFailed(Consumer<Object> consumer);
}

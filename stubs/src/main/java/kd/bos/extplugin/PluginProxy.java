/*
 * Stand-in for the platform's PluginProxy: calls the implementations of an extension point that
 * are registered through java.util.ServiceLoader (META-INF/services).
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String name) {
        return new PluginProxy<>(type);
    }

    /**
     * @return what the call gives for each implementation, empty when none is registered
     */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}

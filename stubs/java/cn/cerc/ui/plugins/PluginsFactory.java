// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

/** The plug-ins of a kind that the program holds, as beans; the customers' plug-ins are not part of it. */
public class PluginsFactory {

    public static <T extends PluginsImpl> List<T> getPluginsList(IHandle handle, Class<T> clazz) {
        return new ArrayList<>(Application.getContext().getBeansOfType(clazz).values());
    }

    /** The plug-in of that kind the program holds, if any. */
    public static <T extends PluginsImpl> Optional<T> getPluginsOne(IHandle handle, Class<T> clazz) {
        return getPluginsList(handle, clazz).stream().findFirst();
    }

}

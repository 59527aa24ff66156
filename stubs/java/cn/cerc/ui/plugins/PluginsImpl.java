// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.plugins;

/** What a customer's plug-in implements to change a screen; PluginsFactory finds them. */
public interface PluginsImpl {
}

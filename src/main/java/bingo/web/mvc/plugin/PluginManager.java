/*
 * Holds the plugin list; it starts empty, and setPlugins replaces it whole rather than appending
 * to it.
 */
package bingo.web.mvc.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 插件管理，持有Spring配置的插件
 */
public class PluginManager {

	private List<Plugin> plugins = new ArrayList<Plugin>();

	public List<Plugin> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<Plugin> plugins) {
		this.plugins = plugins;
	}
}

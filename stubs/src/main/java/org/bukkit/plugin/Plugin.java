// Stand-in for Bukkit's Plugin: what the schedulers and the plug-in list know of a plug-in.
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}

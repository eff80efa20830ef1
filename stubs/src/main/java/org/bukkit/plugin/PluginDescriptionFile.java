/* Stand-in for the server API (org.bukkit): name, version and main class from plugin.yml. */
package org.bukkit.plugin;

public class PluginDescriptionFile {
    private final String name, version, main;

    public PluginDescriptionFile(String name, String version, String main) { this.name = name; this.version = version; this.main = main; }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
}

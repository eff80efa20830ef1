/* Stand-in for the server API (org.bukkit): marker for classes holding event handlers. */
package org.bukkit.event;

public interface Listener {}

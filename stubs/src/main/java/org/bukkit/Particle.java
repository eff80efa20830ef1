/* Stand-in for the server API (org.bukkit): particle kinds (display only, no effect here). */
package org.bukkit;

public enum Particle { PORTAL, CLOUD }

/* Stand-in for the server API (org.bukkit): sound kinds (display only, no effect here). */
package org.bukkit;

public enum Sound { BLOCK_ENDER_CHEST_OPEN, BLOCK_CHEST_OPEN }

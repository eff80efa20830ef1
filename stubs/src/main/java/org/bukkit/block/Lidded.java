/* Stand-in for the server API (org.bukkit): a block state with a lid (chests). */
package org.bukkit.block;

public interface Lidded {
    void open();
    void close();
    boolean isOpen();
}

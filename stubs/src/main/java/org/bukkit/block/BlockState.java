/* Stand-in for the server API (org.bukkit): a snapshot of a block's state. */
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Material type;

    public BlockState(Material type) { this.type = type; }

    public Material getType() { return type; }
}

/*
 * The outcome of checking the chest spots around a case: the spots that are not air, in the order
 * they were checked. No blocked spot means the case can open there.
 */
package me.lex.lexcase.core;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;

public record CaseSpaceCheckResult(List<Location> blockedLocations) {

    public boolean isClear() {
        return blockedLocations.isEmpty();
    }

    /**
     * Each spot as "x, y, z", joined with "; ".
     */
    public String formatBlockedLocations() {
        return blockedLocations.stream()
                .map(location -> location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ())
                .collect(Collectors.joining("; "));
    }
}

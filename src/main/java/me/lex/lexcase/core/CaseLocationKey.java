/*
 * Value key for a block position: world UUID plus integer x, y and z, compared by record equality.
 */
package me.lex.lexcase.core;

import java.util.UUID;

public record CaseLocationKey(UUID worldId, int x, int y, int z) {}

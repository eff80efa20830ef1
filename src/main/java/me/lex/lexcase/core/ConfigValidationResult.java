/*
 * Collects what ConfigValidationService found in the loot table: the rarities that passed, in
 * config order, and the error and warning lines that CaseManager logs.
 */
package me.lex.lexcase.core;

import java.util.ArrayList;
import java.util.List;

final class ConfigValidationResult {

    private final List<RarityDefinition> rarities = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    void addError(String message) {
        errors.add(message);
    }

    void addWarning(String message) {
        warnings.add(message);
    }

    void addRarity(RarityDefinition rarity) {
        rarities.add(rarity);
    }

    boolean hasValidRarities() {
        return !rarities.isEmpty();
    }

    List<RarityDefinition> getRarities() {
        return rarities;
    }

    List<String> getErrors() {
        return errors;
    }

    List<String> getWarnings() {
        return warnings;
    }
}

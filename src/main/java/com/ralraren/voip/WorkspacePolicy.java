package com.ralraren.voip;

/** Rules for what the user types into the dialler. */
final class WorkspacePolicy {
    private WorkspacePolicy() {}

    /**
     * Drops the usual formatting (spaces, dashes, dots, brackets) and keeps digits with an optional
     * leading +, so "9 9 9" and "(112)" reach the emergency check as "999" and "112". The result
     * passes through unchanged, because VoipEngine.destination applies this again.
     */
    static String dialTarget(String raw) {
        // Null is treated as empty, so it gets the same message as blank input.
        String target = raw == null ? "" : raw.replaceAll("[\\s\\-.()\\[\\]]", "");
        if (target.isEmpty()) throw new IllegalArgumentException("Enter a number or extension to call.");
        // The + is allowed only as the first character, so "1+2" and "12a" are refused.
        if (!target.matches("\\+?[0-9]+")) throw new IllegalArgumentException("Use digits only, with + at the start for an international number.");
        return target;
    }
}

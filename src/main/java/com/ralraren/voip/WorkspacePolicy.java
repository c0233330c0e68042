package com.ralraren.voip;

/** SKELETON: to be written (issue 5). */
final class WorkspacePolicy {
    static String dialTarget(String raw) { return raw; }
}

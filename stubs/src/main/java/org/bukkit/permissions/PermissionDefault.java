// Stand-in for Bukkit's org.bukkit.permissions.PermissionDefault (not the real API): the
// `default:` of a permission in plugin.yml.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        switch (this) {
            case TRUE:
                return true;
            case FALSE:
                return false;
            case OP:
                return op;
            default:
                return !op;
        }
    }

    /** The spellings plugin.yml accepts; null for an unknown one. */
    public static PermissionDefault getByName(String name) {
        // A null name gives null here, whereas Bukkit's getByName lower-cases the name at once and
        // so fails on null.
        if (name == null) return null;
        switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true":
                return TRUE;
            case "false":
                return FALSE;
            case "op":
            case "isop":
            case "operator":
            case "isoperator":
            case "admin":
            case "isadmin":
                return OP;
            case "!op":
            case "notop":
            case "!operator":
            case "notoperator":
            case "!admin":
            case "notadmin":
                return NOT_OP;
            default:
                return null;
        }
    }
}

/*
 * Holds DEBUG, parsed from the literal "false", so always false.
 */
package com.samsung.android.gametuner.thin;

public final class BuildFlags {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}

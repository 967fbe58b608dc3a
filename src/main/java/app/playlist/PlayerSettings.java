/*
 * Adds no members; its private constructor allows no instances of it.
 */
package app.playlist;

/**
 * The playlist editors' name for {@link PrefsHelper}: the same static members, read from the
 * same preference keys.
 */
public final class PlayerSettings extends PrefsHelper {

    private PlayerSettings() {
    }
}

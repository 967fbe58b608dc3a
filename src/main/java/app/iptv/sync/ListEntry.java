package app.iptv.sync;

/**
 * Marks a player view whose session is kept when its connection drops (the session manager only
 * reports the video as unavailable), instead of being reset and retuned later.
 */
public interface ListEntry {
}

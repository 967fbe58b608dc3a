/*
 * Plain mutable holder; the url field carries the group key.
 */
package multiview;

/**
 * One channel group offered by the multiview group picker: its display name and its key (the
 * group's id, which the channels' group field holds).
 */
public final class ChannelEntry {
    public String name;
    public String url;
}

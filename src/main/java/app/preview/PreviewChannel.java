/*
 * Plain mutable data holder with public fields and no logic; programs starts as an empty list,
 * never null, so callers can add to it directly.
 */
package app.preview;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of this app on the home screen and the programs it shows. channelId is the provider
 * row once published (-1 before); logoResId is a drawable resource, -1 for no logo.
 */
public final class PreviewChannel {
    public String name;
    public String description;
    public String internalProviderId;
    /**
     * -1 means the channel has no provider row yet.
     */
    public long channelId = -1;
    public boolean published;
    public int logoResId = -1;
    public List<PreviewProgram> programs = new ArrayList<>();
}

package multiview;

/** Multiview screen set-up marker: created once per MultiviewActivity; holds no settings. */
public final class MultiviewConfig {
}

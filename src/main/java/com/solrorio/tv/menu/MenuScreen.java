/*
 * An abstract screen with a show Animator and a visibility check; menuItems is one static raw list
 * shared by all screens.
 */
package com.solrorio.tv.menu;

import android.animation.Animator;

import java.util.ArrayList;

/** A menu screen that animates in when shown; menuItems are the items of the open menu. */
public abstract class MenuScreen {
    public static final ArrayList menuItems = new ArrayList();

    /** The show animation. */
    public Animator animator;

    public abstract boolean isVisible();
}

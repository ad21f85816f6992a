/*
 * A plain holder for a menu entry's played flag, icon, label and detail, each set once in the
 * constructor. It has no equals or hashCode override, so two actions are equal only when they are
 * the same instance.
 */
package ru.elnoto.sleepyowl.ui.menu;

import ru.elnoto.sleepyowl.ui.components.AppIcon;

public final class MenuAction {
    public final String detail;
    public final AppIcon icon;
    public final String label;
    public final boolean played;

    public MenuAction(boolean played, AppIcon icon, String label, String detail) {
        this.played = played;
        this.icon = icon;
        this.label = label;
        this.detail = detail;
    }

    public final String getDetail() {
        return this.detail;
    }

    public final AppIcon getIcon() {
        return this.icon;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean getPlayed() {
        return this.played;
    }
}

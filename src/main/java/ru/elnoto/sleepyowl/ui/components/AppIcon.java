/*
 * Lists icons as SVG path strings, each with a flag for an outlined or a filled shape. Each
 * constant turns pathData into a Path through GridKt.parsePath only the first time path is read,
 * and keeps that result afterwards.
 */
package ru.elnoto.sleepyowl.ui.components;

import androidx.compose.ui.graphics.Path;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * A small vector icon given as SVG path data; [stroked] tells whether the path is outlined or
 * filled. The parsed path is built lazily.
 */
public enum AppIcon {
  /**
   * One string may hold several subpaths, each begun by an M command. Search draws a circle from
   * two arcs, then a separate handle line.
   */
  Search("M11 4a7 7 0 1 0 0 14a7 7 0 1 0 0-14zM20 20l-3.5-3.5", true),
  Home("M4 11l8-7 8 7v9h-5v-6H9v6H4z", true),
  Library("M5 5h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2zM3 9h18M8 5v4M16 5v4", true),
  Heart("M12 20s-7.5-4.6-7.5-10A4.2 4.2 0 0 1 12 7.6 4.2 4.2 0 0 1 19.5 10c0 5.4-7.5 10-7.5 10z", true),
  /**
   * Uses exactly Heart's path and differs only in being filled rather than stroked.
   */
  HeartFilled("M12 20s-7.5-4.6-7.5-10A4.2 4.2 0 0 1 12 7.6 4.2 4.2 0 0 1 19.5 10c0 5.4-7.5 10-7.5 10z", false),
  Check("M5 12.5l4.5 4.5L19 7.5", true),
  Plus("M12 5v14M5 12h14", true),
  Play("M7 4.5v15l13-7.5z", false),
  Pause("M6 4h4v16H6zM14 4h4v16h-4z", false),
  Replay("M4 12a8 8 0 1 0 2.5-5.8M4 4v4.5h4.5", true),
  Forward("M20 12a8 8 0 1 1-2.5-5.8M20 4v4.5h-4.5", true),
  Previous("M19 5v14L9 12zM5 5h3v14H5z", false),
  Next("M5 5v14l10-7zM16 5h3v14h-3z", false),
  ChevronDown("M6 9l6 6 6-6", true),
  ChevronRight("M9 6l6 6-6 6", true),
  Settings("M4 7h9M17 7h3M4 17h3M11 17h9M15 4.5v5M9 14.5v5", true),
  Film(
      "M5 4h14a1 1 0 0 1 1 1v14a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1zM8 4v16M16 4v16M4 9h4M4 15h4M16 9h4M16 15h4",
      true),
  Tv("M5 7h14a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V8a1 1 0 0 1 1-1zM8.5 3l3.5 4 3.5-4", true);

  public final Lazy<Path> path;
  public final String pathData;
  public final boolean stroked;

  AppIcon(String pathData, boolean stroked) {
    this.pathData = pathData;
    this.stroked = stroked;
    // The lambda captures the constant itself, so parsing can read its own pathData and stroked.
    // Loading the enum creates all constants at once, but no path is parsed until it is asked for.
    Function0<Path> lambda = () -> GridKt.parsePath(this);
    this.path = LazyKt.lazy(lambda);
  }
}

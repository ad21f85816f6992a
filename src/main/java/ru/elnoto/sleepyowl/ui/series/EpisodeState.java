/*
 * Lists five display states an episode can take, from Watched to None.
 */
package ru.elnoto.sleepyowl.ui.series;

public enum EpisodeState {
    Watched,
    InProgress,
    Next,
    New,
    None,
}

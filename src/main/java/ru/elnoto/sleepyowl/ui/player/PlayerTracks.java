/*
 * An immutable pair of audio and subtitle track option lists; equality, hashing and the text form
 * all delegate to the two lists.
 */
package ru.elnoto.sleepyowl.ui.player;

import java.util.List;

import ru.elnoto.sleepyowl.ui.details.TrackOption;

public final class PlayerTracks {
    public final List<TrackOption> audio;
    public final List<TrackOption> subtitles;

    public PlayerTracks(List<TrackOption> audio, List<TrackOption> subtitles) {
        this.audio = audio;
        this.subtitles = subtitles;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlayerTracks)) {
            return false;
        }
        PlayerTracks playerTracks = (PlayerTracks) o;
        // List.equals is order-sensitive, so the same options in a different order make two track
        // sets unequal. Matching of the elements relies on TrackOption.equals.
        return this.audio.equals(playerTracks.audio) && this.subtitles.equals(playerTracks.subtitles);
    }

    @Override
    public final int hashCode() {
        // The audio hash times 31, plus the subtitle hash.
        return this.subtitles.hashCode() + (this.audio.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "PlayerTracks(audio=" + this.audio + ", subtitles=" + this.subtitles + ")";
    }
}

package ru.elnoto.sleepyowl.core.common;

import java.io.File;

/**
 * Application storage directories: [preferences] for preference stores, [files] for general files.
 */
public final class AppDirs {
    public final File files;
    public final File preferences;

    /**
     * Preferences comes first and files second, so swapping the arguments silently swaps the two
     * directories.
     */
    public AppDirs(File preferences, File files) {
        this.preferences = preferences;
        this.files = files;
    }

}

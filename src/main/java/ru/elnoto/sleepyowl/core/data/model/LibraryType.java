/*
 * Four library families, with Other after Movies, Shows and Mixed.
 */
package ru.elnoto.sleepyowl.core.data.model;

/** UI library family. */
public enum LibraryType {
    Movies,
    Shows,
    Mixed,
    Other;

    LibraryType() {
    }

}

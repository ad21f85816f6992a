/*
 * Library item kinds, with Other as the last catch-all constant.
 */
package ru.elnoto.sleepyowl.core.data.model;

public enum ItemKind {
    Movie,
    Series,
    Season,
    Episode,
    BoxSet,
    Folder,
    Video,
    Other;

    ItemKind() {
    }


}

/*
 * Artwork image kinds, declared with Primary first.
 */
package ru.elnoto.sleepyowl.core.data.model;

public enum ImageKind {
    Primary,
    Backdrop,
    Thumb,
    Logo;

    ImageKind() {
    }

}

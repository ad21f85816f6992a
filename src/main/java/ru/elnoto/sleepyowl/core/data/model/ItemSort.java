/*
 * Sort orders for item listings, from Name through Random.
 */
package ru.elnoto.sleepyowl.core.data.model;

public enum ItemSort {
    Name,
    DateAdded,
    Year,
    Rating,
    DatePlayed,
    PremiereDate,
    Random;

    ItemSort() {
    }

}

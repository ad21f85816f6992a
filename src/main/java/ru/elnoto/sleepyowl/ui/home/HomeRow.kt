/*
 * One row of posters with a key, a title and an optional count.
 */
package ru.elnoto.sleepyowl.ui.home

import ru.elnoto.sleepyowl.ui.components.PosterModel

data class HomeRow(val key: String, val title: String, val count: Int?, val items: List<PosterModel>)

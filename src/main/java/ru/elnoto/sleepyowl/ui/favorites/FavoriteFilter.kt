/*
 * Value describing one favorites filter chip with its item count.
 */
package ru.elnoto.sleepyowl.ui.favorites

import java.util.UUID

data class FavoriteFilter(val key: String, val libraryId: UUID?, val label: String, val count: Int)

/*
 * Saves a query to the view model's search history. open launches this when a found result is
 * opened.
 */
package ru.elnoto.sleepyowl.ui.search

suspend fun SearchViewModel.addToHistory(value: String) {
    history.add(value)
}

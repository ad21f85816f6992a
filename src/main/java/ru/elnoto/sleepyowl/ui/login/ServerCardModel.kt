/*
 * Display data for one server card; ping and version may be null.
 */
package ru.elnoto.sleepyowl.ui.login

data class ServerCardModel(
    val key: String,
    val name: String,
    val address: String,
    val where: String,
    val ping: String?,
    val version: String?,
    val busy: Boolean,
)

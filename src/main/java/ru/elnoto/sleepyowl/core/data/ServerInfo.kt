/*
 * Holds a server's name and a version that may be null.
 */
package ru.elnoto.sleepyowl.core.data

data class ServerInfo(val name: String, val version: String?)

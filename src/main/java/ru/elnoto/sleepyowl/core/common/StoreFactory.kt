package ru.elnoto.sleepyowl.core.common

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/** Creates the preference store of one category: its own file under [AppDirs.preferences]. */
class StoreFactory(private val dirs: AppDirs, private val name: String) {
    fun invoke(key: Any?): DataStore<Preferences> =
        PreferenceDataStoreFactory.create { File(dirs.preferences, "$name.preferences_pb") }
}

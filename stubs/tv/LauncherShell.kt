// Stand-in for the TV launcher (another app, not installed here) that owns the content provider
// ru.elnoto.tvhome.feed: it keeps and prints each continue-watching row the app publishes to it.
package stubs.tv

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Records each call() made to this provider: arg is parsed as a JSON array of cards (null gives an
 * empty one), added to rows and, when out is set, printed card by card; install() clears rows and
 * registers it under AUTHORITY.
 */
class LauncherShell : ContentProvider() {
    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val cards = JSONArray(arg ?: "[]")
        rows += cards
        out?.println("[launcher] $method: ${cards.length()} cards")
        for (i in 0 until cards.length()) {
            val card = cards.getJSONObject(i)
            out?.println("[launcher]   ${card.optString("title")} · ${card.optString("subtitle")} · progress ${card.optDouble("progress", 0.0)}")
        }
        return null
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        const val PACKAGE = "ru.elnoto.tvhome"
        const val AUTHORITY = "ru.elnoto.tvhome.feed"

        /** Every row published so far, oldest first. */
        val rows: MutableList<JSONArray> = java.util.Collections.synchronizedList(mutableListOf())
        var out: java.io.PrintStream? = null

        /** Installs the launcher's package, so its provider resolves, and registers the provider. */
        fun install(app: Application) {
            rows.clear()
            val appInfo = ApplicationInfo().apply { packageName = PACKAGE; name = PACKAGE; enabled = true }
            val info = ProviderInfo().apply {
                authority = AUTHORITY; packageName = PACKAGE; name = LauncherShell::class.java.name
                exported = true; enabled = true; applicationInfo = appInfo
            }
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = PACKAGE; applicationInfo = appInfo; providers = arrayOf(info)
            })
            Robolectric.buildContentProvider(LauncherShell::class.java).create(info)
        }
    }
}

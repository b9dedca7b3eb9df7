/*
 * Keeps recent queries as a JSON list and a launch counter in a private SharedPreferences file.
 * visit increments the counter once per process and caches the bucket in the companion, so every
 * later call and every Prefs instance gets the same value.
 */
package ir.jalvara.data

import android.content.Context
import android.content.SharedPreferences
import ir.jalvara.core.hJson
import java.security.SecureRandom
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class Prefs(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("hamechi", Context.MODE_PRIVATE)

    fun recents(): List<String> = parseRecents(sp.getString(RECENT_KEY, null))

    fun setRecents(list: List<String>) {
        sp.edit().putString(RECENT_KEY, hJson.encodeToString(ListSerializer(String.serializer()), list)).apply()
    }

    /**
     * Locking the companion lets only one first call increment the counter.
     */
    fun visit(): String = synchronized(Companion) {
        visit ?: run {
            val launches = sp.getInt(VISIT_KEY, 0) + 1
            sp.edit().putInt(VISIT_KEY, launches).apply()
            visitBucket(launches).also { visit = it }
        }
    }

    companion object {
        /** Random per-process tab id (12 bytes as hex); not persisted. */
        val tab: String by lazy {
            ByteArray(12).let {
                SecureRandom().nextBytes(it)
                it.joinToString("") { b -> "%02x".format(b) }
            }
        }
        private const val RECENT_KEY = "recent"
        private const val VISIT_KEY = "visits"
        /**
         * Shared by all instances; null until the first visit().
         */
        private var visit: String? = null
    }

}

package app.datastore

import android.content.SharedPreferences

/**
 * Returns a [SharedPreferenceLiveData] backed by these SharedPreferences.
 *
 * @param pair A pair matching preference key to its default value
 * @param T The preference value type. Currently supported types: [Boolean, Int, Long, Float, String, Set<String>]
 */
fun <T : Any> SharedPreferences.asLiveData(pair: Pair<String, T>): SharedPreferenceLiveData<T> {
    // The pair's first item is the key, its second the default value that also fixes the type.
    return SharedPreferenceLiveData(pair.first, pair.second, this)
}

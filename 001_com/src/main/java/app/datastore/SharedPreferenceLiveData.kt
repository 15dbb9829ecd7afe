package app.datastore

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData

/**
 * LiveData that reads its data from android.content.SharedPreferences
 *
 * @param sharedPrefs android.content.SharedPreferences
 * @param key The key of the preference that is observed
 * @param defaultValue The default value to return if this preference has not been set yet
 */
class SharedPreferenceLiveData<T : Any>(
    private val key: String,
    private val defaultValue: T,
    private val sharedPrefs: SharedPreferences
) : MutableLiveData<T>() {

    /**
     * Only changes to this instance's key update the value; others are ignored.
     */
    private val listener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == this.key) {
                value = readValue()
            }
        }

    override fun onActive() {
        super.onActive()
        // Re-reads on becoming active, because changes made while inactive were not heard.
        value = readValue()
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() {
        // Unregistering while inactive keeps preferences from holding the listener after observers
        // leave.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onInactive()
    }

    /**
     * Wrapper that returns, based on the type, a value from the android.content.SharedPreferences
     */
    @Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
    fun readValue(): T {
        // The type of defaultValue picks the getter, so T must be one of the listed types or this
        // throws.
        return when (defaultValue) {
            is Boolean -> sharedPrefs.getBoolean(key, defaultValue)
            is Int -> sharedPrefs.getInt(key, defaultValue)
            is Long -> sharedPrefs.getLong(key, defaultValue)
            is String -> sharedPrefs.getString(key, defaultValue) ?: defaultValue

            is Float -> sharedPrefs.getFloat(key, defaultValue)
            is Set<*> -> sharedPrefs.getStringSet(key, defaultValue as Set<String>)
            else -> throw IllegalArgumentException(
                "Unsupported SharedPreferences type. " +
                        "Currently supported types: [Boolean, Int, Long, Float, String, Set<String>]"
            )
        } as T
    }

}

/*
 * Wraps one private SharedPreferences file with typed getters and setters. Every put goes into a
 * single editor created with the store, so writes accumulate until commit, while the getters read
 * the preferences directly.
 */
package unnamed

import android.content.Context

/**
 * The SharedPreferences file [name]. Values put wait in one editor and reach the file on
 * [commit] (also called flush and save); reads see committed values only.
 */
class PrefStore(context: Context, name: String) {

    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * One editor serves the whole lifetime of the store, so puts from any caller collect in it
     * until the next commit.
     */
    private val editor = preferences.edit()

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    /**
     * A non-null default gives a non-null result; the null default below may give null.
     */
    fun getString(key: String, defaultValue: String): String = preferences.getString(key, defaultValue) ?: defaultValue

    /**
     * The JVM name keeps this overload apart from the non-null one, because both erase to the same
     * (String, String) signature.
     */
    @JvmName("getStringOrNull")
    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun putInt(key: String, value: Int) {
        editor.putInt(key, value)
    }

    fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value)
    }

    fun putString(key: String, value: String) {
        editor.putString(key, value)
    }

    /**
     * The overload is chosen by the value's type, and each value is stored under that type, so it
     * must be read back with the getter for the same type.
     */
    fun put(key: String, value: Int) = putInt(key, value)

    fun put(key: String, value: Boolean) = putBoolean(key, value)

    fun put(key: String, value: Long) {
        editor.putLong(key, value)
    }

    /**
     * Writes synchronously and returns false when the write fails; flush and save do exactly the
     * same.
     */
    fun commit(): Boolean = editor.commit()

    fun flush() = commit()

    fun save() = commit()
}

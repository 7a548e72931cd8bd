/*
 * Maps IP strings to names in a private preferences file; addName refuses a name already stored
 * under another IP, and getName returns null for a null or unknown IP.
 */
package me.braritec.zilant

import android.content.Context
import android.content.SharedPreferences

class SharedPreference (context: Context){
    companion object {
        private  const val PREF_NAME = "me.braritec.zilant"
    }
    internal var context: Context = context
    private var preferences: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // Stores the name for the ip unless another ip already uses that name
    fun addName(ip: String, name: String) {
        val all = preferences.all
        // Passes on an empty store; with {a: "x"} stored, adding b as "x" is refused, while adding
        // a as "x" passes.
        if (all.all { (it.key == ip) or (it.value != name) }) {
            val editor = preferences.edit()
            editor.remove(ip).apply()
            editor.putString(ip, name).apply()
        }
    }

    fun getName(ip: String?): String? {
        return ip?.let { preferences.getString(it, null) }
    }
}

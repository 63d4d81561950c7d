// Stand-in for core-ktx's SharedPreferences.edit { … } (not served): runs the edits, then apply().
package androidx.core.content

import android.content.SharedPreferences

inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}

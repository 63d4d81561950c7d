// Stand-in for the xpref library (not served): hands on to Android's default SharedPreferences of the
// context, so the settings are shared within one process only.
package com.bilibili.xpref

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object Xpref {

    @JvmStatic
    fun getDefaultSharedPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
}

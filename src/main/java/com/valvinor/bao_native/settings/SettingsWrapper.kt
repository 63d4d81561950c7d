/*
 * Singleton that offers typed get and set calls over Xpref's default SharedPreferences, built from
 * BaoNativePlugin.activity. The context and preferences are captured once, when instance is first
 * read, so later changes to BaoNativePlugin.activity are not seen. Every setter uses apply(),
 * which updates memory at once and writes to disk in the background.
 */
package com.valvinor.bao_native.settings

import android.content.Context
import android.content.SharedPreferences
import com.bilibili.xpref.Xpref
import com.valvinor.bao_native.BaoNativePlugin
import kotlin.jvm.JvmStatic

/**
 * Wraps Xpref's default preferences.
 *
 */
class SettingsWrapper private constructor(){

    private val mContext: Context = BaoNativePlugin.activity

    var mHelper: SharedPreferences = Xpref.getDefaultSharedPreferences(mContext)

    fun getIntValue(key: String, defaultValue: Int): Int {
        return mHelper.getInt(key, defaultValue)
    }

    fun setIntValue(key: String, value: Int) {
        mHelper.edit().putInt(key, value).apply()
    }

    fun getBooleanValue(key: String, defaultValue: Boolean): Boolean {
        return mHelper.getBoolean(key, defaultValue)
    }

    fun setBooleanValue(key: String, value: Boolean) {
        mHelper.edit().putBoolean(key, value).apply()
    }

    fun getStringValue(key: String, defaultValue: String?): String? {
        return mHelper.getString(key, defaultValue)
    }

    fun setStringValue(key: String, value: String?) {
        mHelper.edit().putString(key, value).apply()
    }

    /**
     * Returns null when the key is missing. The list order follows the stored set's iteration
     * order.
     */
    fun getStringSet(key: String): List<String>? {
        val set = mHelper.getStringSet(key, null)
        return set?.toList()
    }

    /**
     * The list is turned into a set, so duplicates collapse: ["a","a","b"] is stored as {"a","b"}.
     */
    fun setStringSet(key: String, value: List<String>?) {
        mHelper.edit().putStringSet(key, value?.toSet()).apply()
    }

    fun getLongValue(key: String, defaultValue: Long): Long {
        return mHelper.getLong(key, defaultValue)
    }

    fun setLongValue(key: String, value: Long) {
        mHelper.edit().putLong(key, value).apply()
    }

    /**
     * @return whether the lock screen feature is enabled
     */
    fun isLockScreenProtect(): Boolean {
        // Reads false until setLockScreenProtect has stored a value.
        return mHelper.getBoolean("lockscreen_enable", false)
    }

    /**
     * @param flag whether the lock screen feature is enabled
     */
    fun setLockScreenProtect(flag: Boolean) {
        mHelper.edit().putBoolean("lockscreen_enable", flag).apply()
    }

    companion object {

        /**
         * JvmStatic lets Java callers use SettingsWrapper.getInstance(). The SYNCHRONIZED lazy
         * makes sure only one wrapper is ever built.
         */
        @JvmStatic
        val instance: SettingsWrapper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SettingsWrapper() }
    }

}

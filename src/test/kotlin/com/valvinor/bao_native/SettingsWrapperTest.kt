/*
 * Checks SettingsWrapper after startApp. Each typed setter round-trips through its getter, string
 * lists come back as sets, and missing keys give the caller's default. The values land in the same
 * store that the wallpaper service opens with its own context.
 */
package com.valvinor.bao_native

import com.bilibili.xpref.Xpref
import com.valvinor.bao_native.settings.SettingsWrapper
import com.valvinor.bao_native.wallpaper.WallpaperService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsWrapperTest {

    private val activity = startApp()
    private val settings = SettingsWrapper.instance

    @Test
    fun pluginStartsAndSettingsReachTheStoreTheWallpaperReads() {
        assertSame(activity, BaoNativePlugin.activity)
        settings.setIntValue("int", 7)
        settings.setBooleanValue("boolean", true)
        settings.setStringValue("key_wallpaper", "a.mp4")
        settings.setLongValue("long", 8L)
        settings.setLockScreenProtect(true)
        // Opened with the service's context, as the wallpaper side does, to show that both sides
        // share one store; setLockScreenProtect writes lockscreen_enable.
        val store = Xpref.getDefaultSharedPreferences(Robolectric.setupService(WallpaperService::class.java))
        assertEquals("a.mp4", store.getString("key_wallpaper", null))
        assertTrue(store.getBoolean("lockscreen_enable", false))
        assertEquals(7, settings.getIntValue("int", 0))
        assertTrue(settings.getBooleanValue("boolean", false))
        assertEquals("a.mp4", settings.getStringValue("key_wallpaper", null))
        assertEquals(8L, settings.getLongValue("long", 0L))
        assertTrue(settings.isLockScreenProtect())
    }

    @Test
    fun listsComeBackAsSetsAndKeysNeverStoredGiveDefaults() {
        // Duplicates collapse and order is not kept, hence the sort.
        settings.setStringSet("list", listOf("b", "a", "b"))
        assertEquals(listOf("a", "b"), settings.getStringSet("list")!!.sorted())
        assertNull(settings.getStringSet("never"))
        assertEquals(3, settings.getIntValue("never", 3))
        // Each test gets a new app, so the true stored by the other test is gone.
        assertFalse(settings.isLockScreenProtect())
    }
}

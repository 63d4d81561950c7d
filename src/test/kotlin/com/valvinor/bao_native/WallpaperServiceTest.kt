/*
 * Drives WallpaperService through the Wallpaper host. Each engine's renderer plays a video chosen
 * from the settings, pauses and resumes with visibility, switches when key_wallpaper changes, and
 * tears down its player, GL thread and listener on detach. setUp starts the app, registers the
 * three paths with the decoder and stores the home and preview keys before any test binds the
 * service. Tests that attach an engine detach it at the end.
 */
package com.valvinor.bao_native

import android.os.Process
import com.valvinor.bao_native.settings.SettingsWrapper
import com.valvinor.bao_native.wallpaper.VideoRenderer
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WallpaperServiceTest {

    private val settings get() = SettingsWrapper.instance

    @Before
    fun setUp() {
        startApp()
        decoder("home.mp4", "next.mp4", "preview.mp4")
        settings.setStringValue("key_wallpaper", "home.mp4")
        settings.setStringValue("key_wallpaper_preview", "preview.mp4")
    }

    @Test
    fun homeScreenPlaysKeyWallpaperLoopingAndSilent() {
        val wallpaper = Wallpaper(isPreview = false)
        wallpaper.show(true)
        val player = wallpaper.playing().player!!
        assertEquals(DataSource.toDataSource("home.mp4"), shadowOf(player).dataSource)
        assertEquals(State.STARTED, player.state())
        assertTrue(player.isLooping)
        assertEquals(0f, shadowOf(player).leftVolume)
        wallpaper.detach()
    }

    @Test
    fun homeScreenStartedBeforeAnyKeyWallpaperPlaysItOnceSet() {
        // The engine is attached while no key is stored; storing one later must make it play that
        // path.
        settings.setStringValue("key_wallpaper", null)
        val wallpaper = Wallpaper(isPreview = false)
        wallpaper.show(true)
        settings.setStringValue("key_wallpaper", "home.mp4")
        assertEquals("home.mp4", wallpaper.playing().path)
        wallpaper.detach()
    }

    @Test
    fun previewPlaysKeyWallpaperPreviewAndKeepsIt() {
        val wallpaper = Wallpaper(isPreview = true)
        wallpaper.show(true)
        val video = wallpaper.playing()
        assertEquals("preview.mp4", video.path)
        assertEquals(State.STARTED, video.player!!.state())
        settings.setStringValue("key_wallpaper", "next.mp4")
        // Gives the GL thread time to react. Getting the same renderer afterwards shows that a
        // preview ignores key_wallpaper.
        Thread.sleep(200) // frames go on
        assertSame(video, wallpaper.playing())
        wallpaper.detach()
    }

    @Test
    fun hidingPausesAndShowingResumes() {
        val wallpaper = Wallpaper(isPreview = false)
        wallpaper.show(true)
        val player = wallpaper.playing().player!!
        wallpaper.show(false)
        assertEquals(State.PAUSED, player.state())
        wallpaper.show(true)
        assertEquals(State.STARTED, player.state())
        wallpaper.detach()
    }

    @Test
    fun hiddenBeforeThePlayerIsPreparedItStartsOnlyWhenShown() {
        // Drives the renderer directly, without a GL thread. It is paused before the surface
        // exists, so the prepared callback must not start it.
        val video = VideoRenderer(RuntimeEnvironment.getApplication(), "home.mp4")
        video.pause()
        // A GL10 whose every call returns null, which is enough for onSurfaceCreated because it
        // never uses gl.
        val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        video.onSurfaceCreated(gl, object : EGLConfig() {})
        // Runs the queued prepare, so the player reaches PREPARED but stays unstarted.
        idle()
        assertEquals(State.PREPARED, video.player!!.state())
        video.resume()
        assertEquals(State.STARTED, video.player!!.state())
        video.destroy()
    }

    @Test
    fun newKeyWallpaperSwitchesTheRunningWallpaper() {
        val wallpaper = Wallpaper(isPreview = false)
        wallpaper.show(true)
        val old = wallpaper.playing().player!!
        settings.setStringValue("key_wallpaper", "next.mp4")
        waitFor { wallpaper.playing().path == "next.mp4" }
        assertEquals(State.STARTED, wallpaper.playing().player!!.state())
        // END is the state a released player reaches, so the old renderer was destroyed.
        assertEquals(State.END, old.state())
        wallpaper.detach()
    }

    @Test
    fun killRequestEndsTheProcessAndAStartClearsIt() {
        settings.setBooleanValue("key_kill_wallpaper_service", true)
        val wallpaper = Wallpaper(isPreview = false)
        // Constructing the Wallpaper cleared the flag without killing the process.
        assertFalse(settings.getBooleanValue("key_kill_wallpaper_service", true))
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        // Setting the flag while the service runs kills the process.
        settings.setBooleanValue("key_kill_wallpaper_service", true)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        wallpaper.detach()
    }

    @Test
    fun recreatedSurfaceStopsTheOldGlThread() {
        val wallpaper = Wallpaper(isPreview = false)
        val glThread = ReflectionHelpers.getField<Thread>(wallpaper.renderer.glSurfaceView, "mGLThread")
        // Destroying and recreating the surface must end the GL thread that served the old one.
        wallpaper.engine.apply { onSurfaceDestroyed(surfaceHolder); onSurfaceCreated(surfaceHolder) }
        glThread.join(5_000)
        assertFalse(glThread.isAlive)
        wallpaper.detach()
    }

    @Test
    fun teardownReleasesThePlayerStopsGlAndUnregisters() {
        val wallpaper = Wallpaper(isPreview = false)
        wallpaper.show(true)
        val player = wallpaper.playing().player!!
        val renderer = wallpaper.renderer
        val glThread = ReflectionHelpers.getField<Thread>(renderer.glSurfaceView, "mGLThread")
        wallpaper.detach()
        assertEquals(State.END, player.state())
        glThread.join(5_000)
        assertFalse(glThread.isAlive)
        // After detach, a settings change must not queue work for the renderer, which shows its
        // listener was removed.
        settings.setStringValue("key_wallpaper", "next.mp4")
        assertNull(renderer.beforeDrawFrameRunnable)
    }
}

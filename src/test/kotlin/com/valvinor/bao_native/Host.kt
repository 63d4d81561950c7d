// The hosts' part under Robolectric, shared by the example and the tests: the Flutter app that registers
// the plugin, the wallpaper system that binds the service and attaches engines, and stand-ins for what
// Robolectric lacks: a GPU (ShadowEglHelper), a working WallpaperManager shadow, a screen that is on,
// and a decoder (media info for each video path).
package com.valvinor.bao_native

import android.app.Activity
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.display.DisplayManagerGlobal
import android.media.MediaPlayer
import android.os.Binder
import android.os.Looper
import android.service.wallpaper.IWallpaperConnection
import android.service.wallpaper.IWallpaperEngine
import android.service.wallpaper.IWallpaperService
import android.service.wallpaper.WallpaperService.SERVICE_INTERFACE
import android.view.Display
import android.view.DisplayInfo
import android.view.WindowManager
import com.valvinor.bao_native.settings.SettingsWrapper
import com.valvinor.bao_native.wallpaper.VideoRenderer
import com.valvinor.bao_native.wallpaper.WallpaperService
import io.flutter.plugin.common.PluginRegistry
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL
import javax.microedition.khronos.opengles.GL10
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Replaces Robolectric's own WallpaperManager shadow, which names an SDK 36 class. */
@Implements(WallpaperManager::class)
class ShadowWallpaperManager

/** The GPU: an EGL that always succeeds, so the real GL thread calls the renderer. */
@Implements(className = "android.opengl.GLSurfaceView\$EglHelper", isInAndroidSdk = false)
class ShadowEglHelper {
    @RealObject
    lateinit var helper: Any

    @Implementation
    protected fun start() = ReflectionHelpers.setField(helper, "mEglConfig", object : EGLConfig() {})

    @Implementation
    protected fun createSurface() = true

    @Implementation
    protected fun createGL(): Any = helper.javaClass.classLoader.let {
        // GL10 comes from the class path, GL from the sandbox: the GL thread casts to both
        Proxy.newProxyInstance(it, arrayOf(GL10::class.java, it.loadClass(GL::class.java.name))) { _, _, _ -> null }
    }

    @Implementation
    protected fun swap() = 0x3000 // EGL_SUCCESS

    @Implementation
    protected fun destroySurface() = Unit

    @Implementation
    protected fun finish() = Unit
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main thread while the GL thread works, until done() holds (or fails after 10 s). */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(5)
    }
}

/**
 * The Flutter app starting: an activity, the plugin registered through its Registrar. SettingsWrapper
 * lives as long as the JVM, as on a device it lives as long as the process; Robolectric gives each test a
 * new app, so the singleton takes the store that a new SettingsWrapper picks in it.
 */
fun startApp(): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    BaoNativePlugin.registerWith(object : PluginRegistry.Registrar {
        override fun activity() = activity
    })
    SettingsWrapper.instance.mHelper = ReflectionHelpers.callConstructor(SettingsWrapper::class.java).mHelper
    return activity
}

/** The decoder: ShadowMediaPlayer plays a path only once it knows it. */
fun decoder(vararg paths: String) = paths.forEach {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(60_000, 0))
}

fun MediaPlayer.state() = shadowOf(this).state

/** The wallpaper system: binds the service and attaches an engine to it, with the screen on. */
class Wallpaper(isPreview: Boolean) {
    private val service = IWallpaperService.Stub.asInterface(
        Robolectric.setupService(WallpaperService::class.java).onBind(Intent(SERVICE_INTERFACE))
    )
    private val token = Binder()
    lateinit var wrapper: IWallpaperEngine

    init {
        val displays = DisplayManagerGlobal.getInstance()
        val info = displays.getDisplayInfo(Display.DEFAULT_DISPLAY).apply { committedState = Display.STATE_ON }
        ReflectionHelpers.callInstanceMethod<Any>(Shadow.extract(displays), "changeDisplay",
            ClassParameter.from(Int::class.java, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo::class.java, info))
        val connection = object : IWallpaperConnection.Stub() {
            override fun attachEngine(engine: IWallpaperEngine, displayId: Int) { wrapper = engine }
            override fun engineShown(engine: IWallpaperEngine) = Unit
            override fun setWallpaper(name: String) = null
            override fun onWallpaperColorsChanged(colors: WallpaperColors?, displayId: Int) = Unit
            override fun onLocalWallpaperColorsChanged(area: RectF, colors: WallpaperColors?, displayId: Int) = Unit
        }
        service.attach(
            connection, token, WindowManager.LayoutParams.TYPE_WALLPAPER, isPreview, 1080, 1920, Rect(), 0,
            WallpaperManager.FLAG_SYSTEM, null
        )
        idle()
    }

    fun show(visible: Boolean) {
        wrapper.setVisibility(visible)
        idle()
    }

    val engine get() = ReflectionHelpers.getField<WallpaperService.GLEngine>(wrapper, "mEngine")
    val renderer get() = engine.mRenderer!!

    /** The video renderer playing now, once its player exists on the GL thread. */
    fun playing(): VideoRenderer {
        var video: VideoRenderer? = null
        waitFor {
            video = renderer.videoRenderer as VideoRenderer? // null while the GL thread switches
            video?.player != null
        }
        idle()
        return video!!
    }

    fun detach() {
        service.detach(token)
        idle()
    }
}

/*
 * Plays a video wallpaper by wrapping a replaceable VideoRenderer in a GLSurfaceView.Renderer and
 * forwarding GL callbacks and lifecycle calls to it. The arguments of onSurfaceCreated and
 * onSurfaceChanged are kept so that a renderer built later can be brought up to the current
 * surface state. Outside preview, the path comes from "key_wallpaper", and a change to that key
 * swaps the renderer through a one-shot runnable that runs at the start of the next onDrawFrame.
 * Preview reads "key_wallpaper_preview" once and does not listen for changes. Call init after
 * construction and destroy at the end.
 */
package com.valvinor.bao_native.wallpaper

import android.app.KeyguardManager
import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.opengl.GLSurfaceView
import android.os.Process
import com.bilibili.xpref.Xpref
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class WallpaperRenderer(val glSurfaceView: GLSurfaceView, val service: Service, val isPreview: Boolean) :
    GLSurfaceView.Renderer, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Lazy, so the KeyguardManager is fetched only when isSleeping is first read.
     */
    val kgMgr by lazy { service.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager }

    val sp = Xpref.getDefaultSharedPreferences(glSurfaceView.context)

    var index = 0

    var videoRenderer: GLWallpaperRenderer? = null

    val isSleeping: Boolean
        get() = kgMgr.isKeyguardLocked

    /**
     * Set by the preference listener and cleared by onDrawFrame, so it runs at most once per
     * assignment; a second assignment before the next frame replaces the first.
     */
    var beforeDrawFrameRunnable: Runnable? = null
    var isFirstSelect = true

    /**
     * Outside preview, this resets the flag that makes onSharedPreferenceChanged kill the process,
     * so a flag left set by an earlier run does not act on the new one.
     */
    fun init() {
        if (!isPreview) {
            // clear kill wallpaper service
            sp.edit().putBoolean("key_kill_wallpaper_service", false).apply()
            sp.registerOnSharedPreferenceChangeListener(this)

            selectWallpaper()
        } else {
            val wallpaper = sp.getString("key_wallpaper_preview", "")!!
            createRenderer(wallpaper)
        }
    }

    /**
     * The old renderer is destroyed before the new one is built, so two VideoRenderers never hold
     * GL resources at once. The callback runs after the surface state is replayed and before the
     * render request.
     */
    private fun createRenderer(path: String, callback: (() -> Unit)? = null) {
        videoRenderer?.destroy()
        videoRenderer = null

        videoRenderer = VideoRenderer(glSurfaceView.context, path)
        glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY

        // replay surface callbacks already received for the new renderer
        if (surfaceCreated) {
            // The !! operators rely on onSurfaceCreated storing gl and config at the same time it
            // sets the flag.
            videoRenderer?.onSurfaceCreated(surfaceGl!!, surfaceConfig!!)
        }
        if (surfaceChanged) {
            videoRenderer?.onSurfaceChanged(surfaceGl!!, surfaceWidth, surfaceHeight)
        }

        callback?.invoke()
        glSurfaceView.requestRender()
    }

    /**
     * When no path is stored, the callback is never invoked and the current renderer stays.
     */
    fun selectWallpaper(callback: (() -> Unit)? = null) {
        // Until a path is stored there is nothing to play; storing one switches to it.
        val wallpaper = sp.getString("key_wallpaper", null) ?: return
        createRenderer(wallpaper, callback = callback)
    }

    var surfaceWidth = 0
    var surfaceHeight = 0

    /**
     * This only forwards the size; it is not stored here, so a renderer created later does not
     * receive it.
     */
    fun setScreenSize(width: Int, height: Int) {
        videoRenderer?.setScreenSize(width, height)
    }

    fun resume(restartAnimation: Boolean = true) {
        videoRenderer?.resume()
    }

    fun pause() {
        videoRenderer?.pause()
    }

    fun destroy() {
        videoRenderer?.destroy()
        videoRenderer = null

        if (!isPreview) {
            // This matches the registration in init, which also happens only outside preview.
            sp.unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    var surfaceCreated = false
    var surfaceChanged = false

    var surfaceGl: GL10? = null
    var surfaceConfig: EGLConfig? = null

    /**
     * The call is forwarded first and then recorded, so a renderer created afterwards gets the
     * same gl and config replayed by createRenderer.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        videoRenderer?.onSurfaceCreated(gl, config)

        surfaceCreated = true
        surfaceGl = gl
        surfaceConfig = config
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        videoRenderer?.onSurfaceChanged(gl, width, height)

        surfaceChanged = true
        surfaceWidth = width
        surfaceHeight = height
    }

    override fun onDrawFrame(gl: GL10) {
        // The field is read and cleared before the runnable runs, so the wallpaper swap happens
        // once and the new renderer draws this same frame.
        val runnable = beforeDrawFrameRunnable
        beforeDrawFrameRunnable = null
        runnable?.run()

        videoRenderer?.onDrawFrame(gl)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "key_wallpaper" -> {
                // switch wallpaper on the GL thread before the next frame
                beforeDrawFrameRunnable = Runnable {
                    selectWallpaper()
                }
                glSurfaceView.requestRender()
            }
            "key_kill_wallpaper_service" -> {
                // End this process so the system starts the service afresh; init() clears the flag.
                if (sp.getBoolean(key, false)) {
                    Process.killProcess(Process.myPid())
                }
            }
        }
    }
}

/*
 * Runs a live wallpaper whose engine draws with OpenGL ES 3 through a GLSurfaceView subclass that
 * renders into the engine's own surface holder. Each new surface gets a fresh view and
 * WallpaperRenderer: the renderer is attached, initialised and given the surface size. Visibility
 * changes drive resume and pause on both the view and the renderer, and the isResumed flag makes
 * repeated calls no-ops. When the surface is destroyed, the view's GL thread is detached and the
 * renderer is destroyed; engine destruction detaches the view again.
 */
package com.valvinor.bao_native.wallpaper

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.opengl.GLSurfaceView
import android.view.SurfaceHolder
import com.bilibili.xpref.Xpref
import android.service.wallpaper.WallpaperService as AndroidWallpaperService

class WallpaperService : AndroidWallpaperService() {

    val kgMgr by lazy { getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onCreateEngine(): Engine {
        return GLEngine()
    }

    /**
     * Reports true while the keyguard is locked; GLEngine.resume reads it to choose the renderer's
     * resume argument.
     */
    val isSleeping: Boolean
        get() = kgMgr.isKeyguardLocked

    inner class GLEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {

        var mRenderer: WallpaperRenderer? = null
        private var wallpaperGLSurfaceView: WallpaperGLSurfaceView? = null
        /**
         * Guards the view's onResume and onPause so that each is called only once per visibility
         * change.
         */
        var isResumed = false
        private var isScreenOffed = false
        /**
         * Set only by setRenderer, so visibility events that arrive before the first surface
         * exists, while the view is still null, are ignored.
         */
        private var hasRenderer = false
        /**
         * Tracks whether resume(true) has been issued since the last pause.
         */
        var isStartAnimation = false

        /**
         * A new view is built for every surface because GLSurfaceView accepts setRenderer only
         * once per instance. setRenderer must run before init, because init can create the
         * VideoRenderer that the GL callbacks forward to.
         */
        override fun onSurfaceCreated(holder: SurfaceHolder?) {
            super.onSurfaceCreated(holder)
            wallpaperGLSurfaceView = WallpaperGLSurfaceView(this@WallpaperService)

            mRenderer = WallpaperRenderer(wallpaperGLSurfaceView!!, this@WallpaperService, isPreview)

            setRenderer(mRenderer!!)

            mRenderer!!.init()
            // The size is taken from surfaceFrame because onSurfaceChanged may not have arrived
            // yet; later sizes come through onSurfaceChanged.
            val width = surfaceHolder.surfaceFrame.width()
            val height = surfaceHolder.surfaceFrame.height()
            mRenderer?.setScreenSize(width, height)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            mRenderer?.setScreenSize(width, height)
            println("engine onSurfaceChanged")
        }

        override fun onOffsetsChanged(
            xOffset: Float,
            yOffset: Float,
            xOffsetStep: Float,
            yOffsetStep: Float,
            xPixelOffset: Int,
            yPixelOffset: Int
        ) {
            super.onOffsetsChanged(
                xOffset,
                yOffset,
                xOffsetStep,
                yOffsetStep,
                xPixelOffset,
                yPixelOffset
            )
            println(
                "onOffsetsChanged: xOffset:$xOffset, yOffset:$yOffset, xOffsetStep:$xOffsetStep, yOffsetStep:$yOffsetStep, xPixelOffset:$xPixelOffset, yPixelOffset:$yPixelOffset"
            )
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder?) {
            super.onSurfaceDestroyed(holder)
            // The next surface gets a new GL view, so this one's GL thread ends here.
            wallpaperGLSurfaceView?.detach()
            mRenderer?.destroy()
        }

        /**
         * Example: becoming visible while unlocked calls resume(true) and sets isStartAnimation.
         * Becoming visible while locked calls resume(false) and leaves it false, so the next
         * unlocked resume after a pause passes true.
         */
        fun resume() {
            val isSleeping = isSleeping
            println("isSleeping: $isSleeping")

            if (!isResumed) {
                wallpaperGLSurfaceView!!.onResume()
                isResumed = true
                if (isSleeping || isStartAnimation) {
                    mRenderer?.resume(false)
                } else {
                    isStartAnimation = true
                    mRenderer?.resume(true)
                }
            }
        }

        /**
         * Clearing isStartAnimation lets the next unlocked resume pass true again.
         */
        fun pause() {
            if (isResumed) {
                wallpaperGLSurfaceView!!.onPause()
                isResumed = false
                isStartAnimation = false
                mRenderer?.pause()
            }
        }

        fun setRenderer(renderer: GLSurfaceView.Renderer?) {
            wallpaperGLSurfaceView!!.setRenderer(renderer)
            hasRenderer = true
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // Turns off delivery of scroll offsets to this engine.
            setOffsetNotificationsEnabled(false)
            if (!isPreview) {
                Xpref.getDefaultSharedPreferences(this@WallpaperService)
                    .registerOnSharedPreferenceChangeListener(this)
            }
        }

        /**
         * Assumes a surface was created, so the view exists for the !! operator.
         */
        override fun onDestroy() {
            super.onDestroy()
            wallpaperGLSurfaceView!!.detach()
            if (!isPreview) {
                Xpref.getDefaultSharedPreferences(this@WallpaperService)
                    .unregisterOnSharedPreferenceChangeListener(this)
            }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            println("onVisibilityChanged: $visible")

            if (!hasRenderer) {
                return
            }
            if (visible) {
                resume()
            } else {
                pause()
            }
        }

        override fun onSharedPreferenceChanged(sp: SharedPreferences, key: String) {
            when (key) {

            }
        }

        inner class WallpaperGLSurfaceView(context: Context) : GLSurfaceView(context) {

            init {
                // Requests an OpenGL ES 3 context, and asks for that context to be kept across
                // onPause where the device allows it.
                setEGLContextClientVersion(3)
                setPreserveEGLContextOnPause(true)
            }

            // render into the wallpaper engine's surface
            override fun getHolder(): SurfaceHolder {
                return this@GLEngine.surfaceHolder
            }

            /**
             * The view is never attached to a window, so onDetachedFromWindow is called directly;
             * in GLSurfaceView this ends the GL thread.
             */
            fun detach() {
                super.onDetachedFromWindow()
            }
        }
    }
}

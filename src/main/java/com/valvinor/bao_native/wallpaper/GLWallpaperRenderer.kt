package com.valvinor.bao_native.wallpaper

import android.opengl.GLSurfaceView

/**
 * A renderer that WallpaperRenderer drives on the wallpaper's GL surface.
 */
interface GLWallpaperRenderer : GLSurfaceView.Renderer {

    fun setScreenSize(width: Int, height: Int)

    fun resume()

    fun pause()

    fun destroy()
}

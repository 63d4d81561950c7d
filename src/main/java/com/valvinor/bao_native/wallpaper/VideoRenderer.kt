/*
 * Implements the GL wallpaper renderer contract for one video file. onSurfaceCreated builds the
 * texture and shader program, wraps the texture in a SurfaceTexture, and then creates the
 * MediaPlayer that decodes into it and prepares it asynchronously. onDrawFrame takes the newest
 * decoded image each frame and draws a scaled quad with it. pause and resume set a paused flag
 * that the prepared callback also reads, so playback starts only once the player is both prepared
 * and not paused. destroy releases the player, the Surface and the SurfaceTexture, and after that
 * onDrawFrame draws nothing.
 */
package com.valvinor.bao_native.wallpaper

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Plays the video at path, looping and silent, into a SurfaceTexture on an external OES texture, and
 * draws its newest image over the whole surface, scaled to fill the screen without distortion.
 */
class VideoRenderer(context: Context, val path: String) : GLWallpaperRenderer {

    /**
     * Volatile so that a thread other than the GL thread sees the player that onSurfaceCreated
     * sets and destroy clears.
     */
    @Volatile
    var player: MediaPlayer? = null
        private set
    private var surface: Surface? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var texture = 0
    private var program = 0
    private var texMatrixLocation = 0
    private var position = 0
    private var texCoord = 0

    /**
     * Shared by pause, resume and the prepared callback; that callback starts playback only while
     * this is false.
     */
    @Volatile
    private var paused = false
    /**
     * Set only in the prepared callback; resume checks it because starting a MediaPlayer before it
     * is prepared is an invalid state.
     */
    private var prepared = false
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Video width over height. It stays 0 until the player is prepared, or for good when the
     * reported height is 0, and 0 turns off the fill scaling.
     */
    private var videoAspect = 0f
    private val texMatrix = FloatArray(16)

    // x, y, s, t of a triangle strip over the whole surface
    private val quad = floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f)
    /**
     * A direct buffer in native order so GL can read it. onDrawFrame rewrites its x,y values from
     * quad each frame and leaves s,t untouched.
     */
    private val vertices = ByteBuffer.allocateDirect(quad.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().put(quad)

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        texture = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix")
        position = GLES20.glGetAttribLocation(program, "aPosition")
        texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")

        // The SurfaceTexture wraps the OES texture created above, so that texture must exist
        // first; the player decodes into the Surface built over it.
        surfaceTexture = SurfaceTexture(texture)
        surface = Surface(surfaceTexture)
        player = MediaPlayer().apply {
            setDataSource(path)
            setSurface(surface)
            isLooping = true
            setVolume(0f, 0f)
            // If pause came before preparation, this skips start, and a later resume starts the
            // player instead.
            setOnPreparedListener {
                prepared = true
                if (it.videoHeight > 0) videoAspect = it.videoWidth.toFloat() / it.videoHeight
                if (!paused) it.start()
            }
            prepareAsync()
        }
    }

    private fun shader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        setScreenSize(width, height)
    }

    /**
     * Only stored here; onDrawFrame uses these sizes to work out the fill scale.
     */
    override fun setScreenSize(width: Int, height: Int) {
        screenWidth = width
        screenHeight = height
    }

    override fun onDrawFrame(gl: GL10) {
        val st = surfaceTexture ?: return
        // updateTexImage latches the newest video frame into the texture, and the transform matrix
        // maps the quad's s,t onto that frame.
        st.updateTexImage()
        st.getTransformMatrix(texMatrix)

        // Stretch the quad past the edges on the side where the video is relatively longer.
        var scaleX = 1f
        var scaleY = 1f
        if (videoAspect > 0f && screenWidth > 0 && screenHeight > 0) {
            // Example: a 1920x1080 video has aspect 1.778. On a 1080x1920 screen, ratio =
            // 1.778*1920/1080 = 3.16, so x spans -3.16..3.16, the height fills and the sides are
            // cropped. A portrait video with aspect 0.5625 on the same screen gives ratio 1.0 and
            // no scaling.
            val ratio = videoAspect * screenHeight / screenWidth
            if (ratio > 1f) scaleX = ratio else scaleY = 1f / ratio
        }
        // Indices 0, 4, 8 and 12 hold each vertex's x. Absolute puts leave s,t at i+2 and i+3
        // unchanged and do not move the buffer position.
        for (i in quad.indices step 4) {
            vertices.put(i, quad[i] * scaleX).put(i + 1, quad[i + 1] * scaleY)
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0)
        vertices.position(0)
        // A stride of 16 bytes is four floats per vertex; position 0 reads x,y here, and position
        // 2 below reads s,t from the same buffer.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(position)
        vertices.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun resume() {
        paused = false
        if (prepared) player?.start()
    }

    override fun pause() {
        paused = true
        // MediaPlayer.pause is valid only while the player is playing, so a prepared but unstarted
        // player is left as it is.
        player?.takeIf { it.isPlaying }?.pause()
    }

    /**
     * Releases the player before the Surface it draws into; setting surfaceTexture to null makes
     * onDrawFrame return early.
     */
    override fun destroy() {
        player?.release()
        player = null
        surface?.release()
        surface = null
        surfaceTexture?.release()
        surfaceTexture = null
    }

    companion object {
        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }"""
        /**
         * The extension directive must come before every other token, so it sits on the string's
         * first line.
         */
        private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES sTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(sTexture, vTexCoord);
            }"""
    }
}

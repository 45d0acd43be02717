/*
 * Renders planar YUV frames in a GLSurfaceView. The Y, U and V planes go up as three
 * single-channel textures, and a fragment shader turns them into RGB. Any thread can hand over a
 * frame through setYUVBuffer, which records the planes and the size under a shared lock. On the
 * next onDrawFrame, the GL thread uploads them, reallocating texture storage only when the size
 * changed, and draws a quad scaled by zoom and shifted by deltaX/deltaY. onSurfaceCreated must
 * build the program and textures on the current context first, and getBitmap converts the last
 * stored frame in software through Logic rather than reading pixels back from GL.
 */
package com.zenlero.cloudmanager.views

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import com.valbevan.mobilelogic.Logic
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The GL thread drives onSurfaceCreated, onSurfaceChanged and onDrawFrame, while setYUVBuffer and
 * getBitmap synchronize with drawing through lock.
 */
class ZenleroGLSurfaceRender : GLSurfaceView.Renderer {
    private val TAG = ZenleroGLSurfaceRender::class.qualifiedName

    val vertexShaderCode = "attribute highp vec4 vertex;\n" +
            "attribute mediump vec2 texCoord;\n" +
            "varying mediump vec2 texc;\n" +
            "void main(void)\n" +
            "{\n" +
            "    gl_Position = vertex;\n" +
            "    texc = texCoord;\n" +
            "}"

    /**
     * Each sample has the offsets added, then is dotted with one row per channel; for example
     * y=0.0625 and u=v=0.5 give yuv=(0,0,0), which is black, while y=1.0 with u=v=0.5 gives about
     * 1.09 on every channel, which the output clamps to white.
     */
    val fragmentShaderCode = "uniform sampler2D textureY;\n" +
            "uniform sampler2D textureU;\n" +
            "uniform sampler2D textureV;\n" +
            "varying mediump vec2 texc;\n" +
            "\n" +
            "const lowp vec3 R_cf = vec3(1.164383,  0.000000,  1.596027);\n" +
            "const lowp vec3 G_cf = vec3(1.164383, -0.391762, -0.812968);\n" +
            "const lowp vec3 B_cf = vec3(1.164383,  2.017232,  0.000000);\n" +
            "const lowp vec3 offset = vec3(-0.0625, -0.5, -0.5);\n" +
            "\n" +
            "void main() {\n" +
            "  lowp float y = texture2D(textureY, texc).r;\n" +
            "  lowp float u = texture2D(textureU, texc).r;\n" +
            "  lowp float v = texture2D(textureV, texc).r;\n" +
            "  lowp vec3 yuv = vec3(y,u,v);\n" +
            "  yuv += offset;\n" +
            "  lowp vec3 rgb = vec3(dot(yuv, R_cf), dot(yuv, G_cf), dot(yuv, B_cf));\n" +
            "  gl_FragColor = vec4(rgb, 1.0);\n" +
            "}"

    var programId = 0
    /**
     * glGenTextures fills these in initSurface, and entry i is bound to texture unit i and sampler
     * i in onDrawFrame.
     */
    val yuvTextureIDs = IntBuffer.allocate(3)
    val yuvTextureHandlers = Array<Int>(3) { 0 }
    /**
     * These one-byte placeholders stay until setYUVBuffer, which stores the caller's arrays by
     * reference, so later writes into them show up in the next upload or bitmap.
     */
    var y = ByteArray(1)
    var u = ByteArray(1)
    var v = ByteArray(1)
    /**
     * Paired with the strip corners (-1,-1), (1,-1), (-1,1), (1,1), this gives the bottom edge t=1
     * and the top edge t=0, so the first uploaded row appears at the top.
     */
    val textCoordData = floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f)
    var vertexBuffer = FloatBuffer.allocate(1)
    var textCoordBuffer = FloatBuffer.allocate(1)
    var vertexHandle = 0
    var texCoordHandle = 0;
    /**
     * Both zero means no frame has arrived yet, and onDrawFrame then only clears the screen.
     */
    var w = 0
    var h = 0
    var zoom = 1.0f
    var deltaX = 0.0f
    var deltaY = 0.0f
    /**
     * Both flags are set under lock by setYUVBuffer or initSurface and cleared at the end of each
     * drawn frame.
     */
    var needUpdate = false
    var sizeChanged = false
    private val lock = Any()


    override fun onDrawFrame(gl: GL10?) {
        // Before the first frame nothing is bound or uploaded, so drawing would sample empty
        // textures; clearing to black is all that happens.
        if (w == 0 && h == 0) {
            GLES20.glDisable(GL10.GL_DEPTH_TEST)
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
            GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT or GL10.GL_STENCIL_BUFFER_BIT)
            return
        }
        synchronized(lock) {
            GLES20.glDisable(GL10.GL_DEPTH_TEST)
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
            GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT)
            // Chroma planes are half size in each direction, so a 640x480 frame needs 307200 Y
            // bytes and 76800 bytes each for U and V; an odd width such as 641 gives a chroma
            // width of 320.
            val widths = arrayOf(w, w / 2, w / 2)
            val heights = arrayOf(h, h / 2, h / 2)
            val yuv = arrayOf(ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v))
            for (i in 0..2) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextureIDs.get(i))
                // Without new data the textures keep the last upload, yet the quad is still
                // redrawn, so zoom and pan changes take effect.
                if (needUpdate) {
                    // glTexSubImage2D can only rewrite storage that already exists at the same
                    // size, so a size change reallocates with glTexImage2D. The first frame of each
                    // GL context always takes this branch. NEAREST filtering with
                    // CLAMP_TO_EDGE keeps non-power-of-two textures complete in ES 2.0.
                    if (sizeChanged) {
                        GLES20.glTexParameteri(
                            GLES20.GL_TEXTURE_2D,
                            GLES20.GL_TEXTURE_MIN_FILTER,
                            GLES20.GL_NEAREST
                        )
                        GLES20.glTexParameteri(
                            GLES20.GL_TEXTURE_2D,
                            GLES20.GL_TEXTURE_MAG_FILTER,
                            GLES20.GL_NEAREST
                        )
                        GLES20.glTexParameteri(
                            GLES20.GL_TEXTURE_2D,
                            GLES20.GL_TEXTURE_WRAP_S,
                            GLES20.GL_CLAMP_TO_EDGE
                        )
                        GLES20.glTexParameteri(
                            GLES20.GL_TEXTURE_2D,
                            GLES20.GL_TEXTURE_WRAP_T,
                            GLES20.GL_CLAMP_TO_EDGE
                        )
                        GLES20.glTexImage2D(
                            GLES20.GL_TEXTURE_2D,
                            0,
                            GLES20.GL_LUMINANCE,
                            widths[i],
                            heights[i],
                            0,
                            GLES20.GL_LUMINANCE,
                            GLES20.GL_UNSIGNED_BYTE,
                            yuv[i]
                        )
                    } else {
                        GLES20.glTexSubImage2D(
                            GLES20.GL_TEXTURE_2D,
                            0,
                            0,
                            0,
                            widths[i],
                            heights[i],
                            GLES20.GL_LUMINANCE,
                            GLES20.GL_UNSIGNED_BYTE,
                            yuv[i]
                        )
                    }
                }
                // This points sampler i at texture unit i, matching the glActiveTexture call
                // above.
                GLES20.glUniform1i(yuvTextureHandlers[i], i)
            }
            // Quad corners scaled by zoom and shifted by the pan offsets
            val xs = deltaX
            val ys = deltaY
            // With zoom=2 and deltaX=0.5, x runs from -1.5 to 2.5, and only the part inside clip
            // space -1..1 is visible.
            val pos = floatArrayOf(
                zoom * -1.0f + xs,
                zoom * -1.0f + ys,
                zoom * 1.0f + xs,
                zoom * -1.0f + ys,
                zoom * -1.0f + xs,
                zoom * 1.0f + ys,
                zoom * 1.0f + xs,
                zoom * 1.0f + ys
            )
            // The Java GLES binding reads client-side arrays from native memory, so this has to be
            // a direct buffer in native byte order.
            vertexBuffer = ByteBuffer.allocateDirect(pos.size * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
            vertexBuffer.put(pos).position(0)
            GLES20.glVertexAttribPointer(vertexHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
            GLES20.glEnableVertexAttribArray(vertexHandle)
            GLES20.glVertexAttribPointer(
                texCoordHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                textCoordBuffer
            )
            GLES20.glEnableVertexAttribArray(texCoordHandle)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // Clearing both flags makes later frames reuse the uploaded textures until
            // setYUVBuffer marks new data.
            needUpdate = false
            sizeChanged = false
        }
    }

    /**
     * The quad fills the whole viewport at zoom 1, so the frame stretches to the surface's aspect
     * ratio.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    /**
     * A new context has none of the earlier program or textures, so everything is rebuilt here and
     * the stored frame is uploaded again.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        initSurface()
    }

    fun initSurface() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        // The texture coordinates never change, so this buffer is built once per context, unlike
        // vertexBuffer.
        textCoordBuffer = ByteBuffer.allocateDirect(textCoordData.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        textCoordBuffer.put(textCoordData).position(0)
        val vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        if (vertexShader == 0) {
            Log.e(TAG, "cannot create vertex shader!")
            return
        }
        GLES20.glShaderSource(vertexShader, vertexShaderCode)
        GLES20.glCompileShader(vertexShader)
        // The same array later receives the link status.
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(vertexShader)
            Log.e(TAG, "vertex shader compilation has been failed!")
            return
        }
        Log.e(TAG, "vertex shader has been compiled!")

        val fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        if (fragmentShader == 0) {
            Log.e(TAG, "cannot create fragment shader!")
            return
        }
        GLES20.glShaderSource(fragmentShader, fragmentShaderCode)
        GLES20.glCompileShader(fragmentShader)
        GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(fragmentShader)
            Log.e(TAG, "fragment shader compilation has been failed!")
            return
        }
        Log.e(TAG, "fragment shader has been compiled!")

        programId = GLES20.glCreateProgram()
        if (programId == 0) {
            Log.e(TAG, "program create failed")
            return
        }
        GLES20.glAttachShader(programId, vertexShader)
        GLES20.glAttachShader(programId, fragmentShader)
        GLES20.glLinkProgram(programId)
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            GLES20.glDeleteProgram(programId)
            Log.e(TAG, "program glGetProgramiv failed")
            return
        }
        Log.e(TAG, "program created!")
        // The program stays current for the life of the context, so onDrawFrame never binds it
        // again.
        GLES20.glUseProgram(programId)

        // Each name matches a sampler declared in fragmentShaderCode, and -1 comes back for a name
        // the linked program does not use.
        yuvTextureHandlers[0] = GLES20.glGetUniformLocation(programId, "textureY")
        yuvTextureHandlers[1] = GLES20.glGetUniformLocation(programId, "textureU")
        yuvTextureHandlers[2] = GLES20.glGetUniformLocation(programId, "textureV")
        Log.e(
            TAG,
            "yuvTextureHandlers = [${yuvTextureHandlers[0]}, ${yuvTextureHandlers[1]}, ${yuvTextureHandlers[2]}]"
        )

        vertexHandle = GLES20.glGetAttribLocation(programId, "vertex")
        texCoordHandle = GLES20.glGetAttribLocation(programId, "texCoord")

        GLES20.glGenTextures(3, yuvTextureIDs)
        // The new textures have no storage yet, so the next frame allocates it.
        synchronized(lock) { sizeChanged = true }
        Log.e(
            TAG,
            "yuvTextureIDs = [" +
                    "${yuvTextureIDs.get(0)}, " +
                    "${yuvTextureIDs.get(1)}, " +
                    "${yuvTextureIDs.get(2)}]"
        )
        Log.e(TAG, "perfect!")
    }

    /**
     * This only records the frame, and the GL thread performs the upload in its next onDrawFrame,
     * so it is cheap to call from a decoder thread.
     */
    fun setYUVBuffer(y: ByteArray, u: ByteArray, v: ByteArray, w: Int, h: Int) {
        synchronized(lock) {
            needUpdate = true
            // A size change forces glTexImage2D on the next frame, since glTexSubImage2D cannot
            // grow existing storage.
            if ((this.h != h) || (this.w != w))
                sizeChanged = true
            this.y = y
            this.u = u
            this.v = v
            this.w = w
            this.h = h
        }
    }

    /**
     * This reads one pending GL error code, logs it with the operation name, and throws so the
     * failing step surfaces at once.
     */
    private fun checkGlError(op: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "$op: glError $error")
            throw RuntimeException("$op: glError $error")
        }
    }

    /**
     * This returns null until a frame with positive width and height has been stored, and it holds
     * lock so setYUVBuffer cannot swap planes mid-conversion.
     */
    fun getBitmap() : Bitmap? {
        synchronized(lock) {
            if (h > 0 && w > 0) {
                Log.e("tttt", " $w $h")
                val buffer = Logic.instance().yuv2rgb32(y, u, v, w, h)
                Log.e("tttt", "t2")
                val pixels = IntArray(w * h)
                // The loop reads 4 bytes per pixel, so buffer must hold at least 4*w*h bytes for
                // pixels to be filled. Each of the first three bytes of a group has 128 added and
                // goes into the red, green or blue bits, with alpha forced to opaque.
                for (idx in 0..buffer.size-1 step 4) {
                    pixels[idx / 4] = 0xFF000000.toInt() or
                            ( ( (buffer[idx + 0] + 128) shl (16) ) ) or
                            ( ( (buffer[idx + 1] + 128) shl (8) ) ) or
                            ( ( (buffer[idx + 2] + 128) ) )
                }
                Log.e("tttt", "t3")
                // setPixels uses a stride of w, so row r of the frame starts at pixels[r*w].
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                Log.e("tttt", "t4")
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
                Log.e("tttt", "t5")
                return bitmap
            }
        }
        return null
    }
}

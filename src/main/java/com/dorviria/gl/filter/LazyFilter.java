/*
 * Draws a texture onto a quad that fills the viewport, using a small GLES 2 program. create() must
 * run with a current context before draw(). draw() binds the program, uploads the matrix, feeds
 * both vertex attributes from direct buffers, samples the texture on unit 0 and draws a
 * four-vertex strip. It then disables and unbinds what it set. destroy() deletes the program.
 */
package com.dorviria.gl.filter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dorviria.test.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a 2D texture over the current viewport, with its quad placed by the vertex matrix. The
 * program is built by create() on the GL thread.
 */
public class LazyFilter {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aCoord;\n" +
            "uniform mat4 uMatrix;\n" +
            "varying vec2 vCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMatrix * aPosition;\n" +
            "    vCoord = aCoord;\n" +
            "}";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vCoord);\n" +
            "}";
    /**
     * The corners run bottom-left, bottom-right, top-left, top-right, so a triangle strip forms
     * two triangles covering -1..1 on both axes.
     */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Each texture coordinate pairs with the position at the same index, with (0,0) at the quad's
     * bottom-left corner.
     */
    private static final float[] COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Starts as the identity, so the quad fills the viewport exactly. A scale such as the one
     * MatrixUtils.getMatrix writes can be put into it.
     */
    private final float[] mVertexMatrix = new float[16];
    /**
     * The buffers are direct and in native byte order because glVertexAttribPointer reads them
     * outside the Java heap. They are built once for each filter.
     */
    private final FloatBuffer mPositionBuffer = toBuffer(POSITIONS);
    private final FloatBuffer mCoordBuffer = toBuffer(COORDS);
    /**
     * The program and all handles stay 0 until create() sets them.
     */
    private int mProgram;
    private int mPositionHandle;
    private int mCoordHandle;
    private int mMatrixHandle;
    private int mTextureHandle;

    public LazyFilter() {
        Matrix.setIdentityM(mVertexMatrix, 0);
    }

    /**
     * Must run on the thread whose context is current. A link failure is only logged, and the
     * handles are looked up anyway.
     */
    public void create() {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Logger.e("LazyFilter link error:", GLES20.glGetProgramInfoLog(mProgram));
        }
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mCoordHandle = GLES20.glGetAttribLocation(mProgram, "aCoord");
        mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMatrix");
        mTextureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");
    }

    /**
     * The matrix itself, not a copy: writing into it moves the quad on the next draw.
     */
    public float[] getVertexMatrix() {
        return mVertexMatrix;
    }

    public void draw(int texture) {
        GLES20.glUseProgram(mProgram);
        // The matrix is uploaded on every draw, so changes made through getVertexMatrix show up on
        // the next call.
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mVertexMatrix, 0);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
        GLES20.glEnableVertexAttribArray(mCoordHandle);
        GLES20.glVertexAttribPointer(mCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mCoordBuffer);
        // The texture is bound to unit 0, and the sampler uniform is set to 0 to match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(mTextureHandle, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The attribute arrays and the texture binding are reset so that GL code running after
        // this does not inherit them.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void destroy() {
        GLES20.glDeleteProgram(mProgram);
        // Program 0 is stored here, so create() has to run again before the next draw.
        mProgram = 0;
    }

    /**
     * The shader is returned even if compilation fails, after its log has been written.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            Logger.e("LazyFilter compile error:", GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Each float takes 4 bytes, so 8 floats need 32 bytes. position(0) rewinds the buffer so
        // GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}

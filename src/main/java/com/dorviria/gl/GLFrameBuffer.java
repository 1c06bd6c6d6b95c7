package com.dorviria.gl;

import android.opengl.GLES20;

/**
 * A frame buffer with an RGBA texture as its color attachment, so what is rendered into it can be
 * sampled elsewhere.
 */
public class GLFrameBuffer {
    private int[] mFrameBuffer;
    private int[] mTextureOut;

    /**
     * Nothing is made here: the GL objects are made by activityFrameBuffer, on the thread whose
     * context owns them.
     */
    public GLFrameBuffer(int width, int height) {
    }

    /**
     * Creates the frame buffer and its texture on the first call, and leaves the frame buffer
     * bound.
     */
    public void activityFrameBuffer(int width, int height) {
        if (mFrameBuffer == null) {
            mTextureOut = new int[1];
            GLES20.glGenTextures(1, mTextureOut, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureOut[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            mFrameBuffer = new int[1];
            GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mTextureOut[0], 0);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        }
    }

    public int[] getTexture_out() {
        return mTextureOut;
    }

    /**
     * Null before activityFrameBuffer and after destoryBuffer.
     */
    public int[] getFrameBuffer() {
        return mFrameBuffer;
    }

    public void destoryBuffer() {
        if (mFrameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
            mFrameBuffer = null;
        }
        if (mTextureOut != null) {
            GLES20.glDeleteTextures(1, mTextureOut, 0);
            mTextureOut = null;
        }
    }
}

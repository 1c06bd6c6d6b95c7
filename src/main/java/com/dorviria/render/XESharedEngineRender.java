/*
 * Drives the shared XE3DEngine through SharedExecutor tasks and draws the resulting shared texture
 * into the view. init must come first: it stores the library path and initialises both the
 * executor, with the given EGL context, and the engine. onSurfacePrepared adds a 1x1 placeholder
 * task. onSurfaceChanged replaces the real task at render size, whose onTextureCreated starts the
 * engine and records the shared texture, and rebuilds the LazyFilter. Each onDrawFrame asks the
 * executor to render the task, then draws the shared texture at view size once it is non-zero.
 * onDestroyed removes both tasks and resets the state, so the next size change starts over.
 */
package com.dorviria.render;

import android.content.Context;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.dorviria.gl.filter.LazyFilter;
import com.dorviria.gl.utils.MatrixUtils;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeview.XERenderViewController;

public class XESharedEngineRender implements IXEInnerRender {
    private static final String DUMMY_TASK_NAME = "empty";
    /**
     * Built from the default toString plus hashCode, which ties the task name in the shared
     * executor to this instance.
     */
    private String mTaskName = this.toString() + this.hashCode();
    private int mViewWidth;
    private int mViewHeight;
    private int mRenderWidth;
    private int mRenderHeight;
    private String mSceneId;
    /**
     * Shared texture handle delivered by onTextureCreated; 0 means none yet, and render then skips
     * the filter draw.
     */
    private int mTextureShare;
    private String mRootPath;

    private LazyFilter mLazyFilter;

    private final XERenderViewController.OnPreparedCallback mPreparedCallback;
    private SharedExecutor.OnRenderCallback mOnRenderCallback;
    /**
     * True once onPrepared has been reported for the current engine run.
     */
    private boolean isPrepared;

    public XESharedEngineRender(XERenderViewController.OnPreparedCallback preparedCallback) {
        this.mPreparedCallback = preparedCallback;
    }

    @Override
    public void init(Context context, EGLContext eglContext, String path) {
        mRootPath = path;
        SharedExecutor.getInstance().init(eglContext);
        XE3DEngine.getInstance().init(context);
    }

    @Override
    public void onSurfacePrepared() {
        // Placeholder task, 1x1, under a fixed name and with empty callbacks; only onDestroyed
        // removes it.
        SharedExecutor.getInstance().addRenderTask(DUMMY_TASK_NAME, 1, 1, new SharedExecutor.OnRenderCallback() {
            @Override
            public void onTextureCreated(String taskName, int shareTexture) {
            }

            @Override
            public int getBgTexture() {
                return 0;
            }

            @Override
            public void onRender(String sceneId) {
            }
        });
    }

    @Override
    public void onSurfaceChanged(int viewWidth, int viewHeight, final int renderWidth, final int renderHeight) {
        // Unchanged sizes return early while the task exists, so a repeated call does not tear
        // down and recreate the task and the filter.
        if (mOnRenderCallback != null && mViewHeight == viewHeight && mViewWidth == viewWidth && mRenderHeight == renderHeight && mRenderWidth == renderWidth) {
            return;
        }

        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mRenderWidth = renderWidth;
        mRenderHeight = renderHeight;

        if (mOnRenderCallback != null) {
            SharedExecutor.getInstance().removeTask(mTaskName);
        }

        // Reset to 0 so that frames drawn before the new task's onTextureCreated skip the filter
        // rather than draw the texture of the removed task.
        mTextureShare = 0;
        mOnRenderCallback = new SharedExecutor.OnRenderCallback() {
            @Override
            public void onTextureCreated(String taskName, int shareTexture) {
                mTextureShare = shareTexture;
                XE3DEngine.getInstance().setLibraryPath(mRootPath);
                // The engine starts at the render size captured when this callback was built, not
                // at the view size.
                XE3DEngine.getInstance().runEngine(renderWidth, renderHeight);
                XE3DEngine.getInstance().clearBackground();

                // onPrepared fires once per engine start, although each resize creates a new task;
                // onDestroyed, which ends the engine, resets it.
                if (!isPrepared && mPreparedCallback != null) {
                    mPreparedCallback.onPrepared();
                    isPrepared = true;
                }
            }

            @Override
            public int getBgTexture() {
                return 0;
            }

            @Override
            public void onRender(String sceneId) {
                // Reads the fields, so the latest render size is applied; the scene id that
                // onDrawFrame stored selects which engine render call runs.
                XE3DEngine.getInstance().resizeWindow(mRenderWidth, mRenderHeight);
                if (TextUtils.isEmpty(mSceneId)) {
                    XE3DEngine.getInstance().render();
                } else {
                    XE3DEngine.getInstance().render(mSceneId);
                }

                // glFinish blocks until every engine GL command has completed, so the texture is
                // fully drawn before the view side samples it.
                GLES20.glFinish();
            }
        };

        SharedExecutor.getInstance().addRenderTask(mTaskName, renderWidth, renderHeight, mOnRenderCallback);
        SharedExecutor.getInstance().startRender();

        if (mLazyFilter != null) {
            mLazyFilter.destroy();
        }
        mLazyFilter = new LazyFilter();
        mLazyFilter.create();
        // Passes the view size as both the source and the target size of the center-crop vertex
        // matrix.
        MatrixUtils.getMatrix(mLazyFilter.getVertexMatrix(), MatrixUtils.TYPE_CENTERCROP, viewWidth, viewHeight, viewWidth, viewHeight);

        mPreparedCallback.onSurfaceChanged(viewWidth, viewHeight);
    }

    @Override
    public void onDrawFrame() {
        // Clearing the scene id makes onRender call the engine's default render().
        mSceneId = null;

        render();
    }

    private void render() {
        // The executor renders the task first; only then is the viewport set to the view size for
        // the filter draw.
        SharedExecutor.getInstance().render(mTaskName);
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        if (mTextureShare != 0) {
            mLazyFilter.draw(mTextureShare);
        }
    }

    @Override
    public void onDrawFrame(String sceneId) {
        // sceneId must be non-null; a null throws NullPointerException here.
        if (!sceneId.equals(mSceneId)) {
            mSceneId = sceneId;
        }
        render();
    }

    @Override
    public void onDestroyed() {
        // Removes both tasks. Dropping the callback means the next onSurfaceChanged will not try
        // to remove a task, and adds one again even at the same sizes.
        SharedExecutor.getInstance().removeTask(DUMMY_TASK_NAME);
        SharedExecutor.getInstance().removeTask(mTaskName);
        mOnRenderCallback = null;
        isPrepared = false;
        if (mLazyFilter != null) {
            mLazyFilter.destroy();
            mLazyFilter = null;
        }

        if (mPreparedCallback != null) {
            mPreparedCallback.onDestroyed();
        }
    }
}

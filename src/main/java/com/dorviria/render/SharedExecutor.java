/*
 * Runs named offscreen render tasks on one dedicated GL thread whose EGL context is shared with a
 * caller-supplied or caller-current context. Callers register tasks with addRenderTask, start the
 * thread with startRender, then call render(name), which hands the matching task to the thread
 * through a one-slot queue and waits for a result entry. On its first run a task gets its own
 * framebuffer; each run draws an optional background texture and then the callback's scene into
 * it, after which the thread drains queued Runnables. removeTask drops a task and schedules its
 * framebuffer release on the render thread; once no tasks remain it sends an exit task that ends
 * the engine and releases EGL. Callers and the render thread share isStarted, mRenderThread and
 * the task list.
 */
package com.dorviria.render;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;

import com.dorviria.gl.EGL14Wrapper;
import com.dorviria.gl.GLFrameBuffer;
import com.dorviria.gl.filter.LazyFilter;
import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class SharedExecutor {
    private static final String TAG = SharedExecutor.class.getName();

    /**
     * While false, log() does nothing, although callers still build their message strings.
     */
    public static final boolean LOG_TOGGLE = false;
    /**
     * Holding the instance in a nested class delays creating it until getInstance first runs, and
     * JVM class initialization makes that creation happen once.
     */
    private static class Holder {
        private static SharedExecutor sInstance = new SharedExecutor();
    }

    public static SharedExecutor getInstance() {
        return Holder.sInstance;
    }

    /**
     * Guarded by mTaskListLock in every caller-side method; drawTextureIn reads its size from the
     * render thread.
     */
    private List<TaskWrapper> mTaskWrappers = new ArrayList<>();
    private Thread mRenderThread;
    private EGLContext mEGLContext;
    /**
     * mStartThreadLock keeps thread creation in startRender from overlapping the exit handshake in
     * remove; mStartFlagLock wraps the isStarted checks around each queue operation in render.
     */
    private final Object mStartThreadLock = new Object();
    private final Object mTaskListLock = new Object();
    private final Object mStartFlagLock = new Object();

    /**
     * Both queues hold one entry, so each call does one handshake: the caller puts a task and the
     * render thread answers with one result entry. The caller waits up to BLOCKING_TIMEOUT for that
     * answer.
     */
    private BlockingQueue<TaskWrapper> mTaskQueue = new ArrayBlockingQueue<>(1);
    private BlockingQueue<TaskWrapper> mResultQueue = new ArrayBlockingQueue<>(1);
    private static final int BLOCKING_TIMEOUT = 5000;

    /**
     * Set true by the render thread before each take and false on exit or when a task throws.
     */
    private boolean isStarted;

    private SharedExecutor() {
    }

    /**
     * This context becomes the share context of the render thread's EGL setup; when none is
     * stored, startRender takes the context current on its own calling thread.
     */
    public void init(EGLContext eglContext) {
        mEGLContext = eglContext;
    }

    /**
     * Jobs that must run on the render thread, drained after every render task and before exit.
     */
    private ConcurrentLinkedQueue<Runnable> mRunnables = new ConcurrentLinkedQueue<>();

    public void queue(Runnable runnable) {
        mRunnables.add(runnable);
    }

    /**
     * Only registers the task; nothing is drawn until render(name) is called with a started
     * thread, and width and height fix the framebuffer size made on the first render.
     */
    public void addRenderTask(String name, int width, int height,OnRenderCallback callback
    ) {
        TaskWrapper taskWrapper = new TaskWrapper();
        taskWrapper.callback = callback;
        taskWrapper.name = name;
        taskWrapper.mSize = new Point(width, height);
        log("添加任务: ---进入锁前 " + taskWrapper.toString());
        synchronized (mTaskListLock) {
            log("添加任务: ---进入锁后 " + taskWrapper.toString());
            mTaskWrappers.add(taskWrapper);
        }
    }

    /**
     * Creates a thread only while none exists, so repeated calls are harmless, but isStarted turns
     * true only after the new thread has set up EGL, so a render call made right after this may
     * return without drawing.
     */
    public void startRender() {
        log("startRender: ---进入锁前"+ hashCode());
        synchronized (mStartThreadLock) {
            log("startRender: ---进入锁后");
            if (mRenderThread == null) {
                if (mEGLContext == null) {
                    // With nothing from init, the context must already be current here, so this is
                    // called from a GL thread in that case.
                    mEGLContext = EGL14.eglGetCurrentContext();
                }

                Thread renderThread = new Thread(new SharedThread(mEGLContext), "XENGINE_RENDER_THREAD");
                log("startRender: -------创建线程-- thread:"+ renderThread.hashCode());
                mRenderThread = renderThread;
                renderThread.start();
            }
            log("startRender: ---创建完毕 thread:"+ mRenderThread.hashCode());
        }
    }

    private class SharedThread implements Runnable {
        EGLContext mContext;

        public SharedThread(EGLContext eglContext) {
            mContext = eglContext;
        }

        @Override
        public void run() {
            try {
                glRun(mContext);
            } catch (RuntimeException e) {
                // A failed task ends the thread: marked stopped, render() and removeTask() no
                // longer wait on it, and startRender creates a new one.
                isStarted = false;
                mRenderThread = null;
                throw e;
            }
        }
    }

    /**
     * A probe that carries only the name is enough because TaskWrapper equality compares names.
     */
    public void removeTask(String name) {
        TaskWrapper taskWrapper = new TaskWrapper();
        taskWrapper.name = name;
        remove(taskWrapper);
    }

    private void remove(TaskWrapper taskWrapper) {
        log("----移除任务: ---进入锁前 --- name:" + Thread.currentThread().getName() +"-" + Thread.currentThread().toString()+",name:"+taskWrapper.name);
        synchronized (mTaskListLock) {
            log("----移除任务: ---进入锁后 --- name:" + Thread.currentThread().getName() +"-" + Thread.currentThread().toString()+",name:"+taskWrapper.name);
            // An empty list returns before any exit task is sent.
            if (mTaskWrappers.size() == 0) {
                log("----移除任务: ---执行结束  ---");
                return;
            }
            // indexOf uses TaskWrapper.equals, so with duplicate names only the first match is
            // removed per call.
            int index = mTaskWrappers.indexOf(taskWrapper);

            if (index != -1) {
                TaskWrapper task = mTaskWrappers.get(index);
                log("----移除任务: ---remove index == " + index+",name = "+ task.name);
                mTaskWrappers.remove(index);

                // the frame buffer has to be released on the render thread
                queue(new Runnable() {
                    @Override
                    public void run() {
                        log("----移除任务 in queue: ---frameBuffer.destroyFrameBuffer  ---name:"+ task.name);
                        if (task.frameBuffer != null) {
                            task.frameBuffer.destoryBuffer();
                        }
                    }
                });
            }

            // Removing the last task shuts the thread down; holding mStartThreadLock keeps
            // startRender from creating a thread until the exit reply arrives or the poll times
            // out.
            if (mTaskWrappers.size() == 0) {
                log("----移除任务: ---退出之前 对创建线程进行加锁  ---");
                synchronized (mStartThreadLock) {
                    log("----移除任务: ---任务列表空了，放个退出的指令过去   ---");

                    TaskWrapper task = new TaskWrapper();
                    task.taskFlag = TaskWrapper.TYPE_EXIT;
                    try {
                        // With no running thread no exit task is sent; poll returns null after
                        // BLOCKING_TIMEOUT milliseconds if the thread does not answer.
                        if (isStarted) {
                            mTaskQueue.put(task);
                        log("----移除任务: ---退出的指令已经放过去，先睡一会   ---");
                        TaskWrapper returnTask = mResultQueue.poll(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
                        log("----移除任务: ---睡醒了---"+returnTask);
                    }
                    } catch (InterruptedException e) {
                        Logger.printStakeTrace(e);
                    }
                }
            }
            log("----移除任务: ---执行结束 线程可以重新创建了 ---name:"+ taskWrapper.name);
        }
    }

    /**
     * Only forgets the stored context; a running thread is left as is, and the next startRender
     * uses the calling thread's current context.
     */
    public void destroy() {
        mEGLContext = null;
    }

    /**
     * Zero is never treated as available; otherwise true when a registered task owns this output
     * texture, e.g. a task whose textureOut is 5 makes isTextureAvailable(5) true until it is
     * removed, and a task never rendered still has textureOut 0.
     */
    public boolean isTextureAvailable(int outTexture) {
        if (outTexture == 0) {
            return false;
        }
        boolean isAvailable = false;
        synchronized (mTaskListLock) {
            for (TaskWrapper wrapper : mTaskWrappers) {
                if (wrapper.textureOut == outTexture) {
                    isAvailable = true;
                    break;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Blocks the caller for each task whose name matches, up to BLOCKING_TIMEOUT per poll, while
     * holding mTaskListLock so removals cannot interleave with a handshake; unknown names do
     * nothing.
     */
    public void render(String name) {
        log("renderTask: 刚进来------------thread:"+Thread.currentThread().getName() +"-" + Thread.currentThread().toString()+",name:"+name);
        if (!isStarted) {
            return;
        }
        synchronized (mTaskListLock) {

            for (TaskWrapper task : mTaskWrappers) {
                if (task.name.equals(name)) {
                    try {
                        log("renderTask: ---准备 put任务-- thread:"+ (mRenderThread == null?"null":mRenderThread.hashCode()) + "，taskQueue："+mTaskQueue.hashCode());
                        synchronized (mStartFlagLock) {
                            if (isStarted) {
                                mTaskQueue.put(task);
                            }
                        }
                        log("renderTask: --- 完成 put --");
                    } catch (InterruptedException e) {
                        Logger.printStakeTrace(e);
                    }

                    try {
                        log("renderTask: ---准备 take 结果-- thread:"+ (mRenderThread == null?"null":mRenderThread.hashCode()) +"，ResultQueue："+mResultQueue.hashCode());
                        synchronized (mStartFlagLock) {
                            if (isStarted) {
                                TaskWrapper returnTask = mResultQueue.poll(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
                                log("renderTask: --- 完成 take 结果-- " + returnTask);
                            }
                        }

                    } catch (InterruptedException e) {
                        Logger.printStakeTrace(e);
                    }
                }
            }
        }
        log("renderTask 完成了: ------------"+name);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void glRun(EGLContext eglContext) {
        EGL14Wrapper egl14Wrapper = new EGL14Wrapper();
        egl14Wrapper.createDummyScreenEgl(eglContext);

        onGLThreadStart();
        log("渲染线程： ---环境创建完毕，即将进入循环 ");
        while (true) {
            // The EGL context is bound again before every task.
            egl14Wrapper.makeCurrent();
            try {
                isStarted = true;
                log("渲染线程： ---准备take任务 thread:"+mRenderThread.hashCode() +"，taskQueue："+mTaskQueue.hashCode());
                // Blocks until render() or remove() puts a task into the one-slot queue.
                mCurrentTask = mTaskQueue.take();
                log("渲染线程： ---完成take任务 name = "+mCurrentTask.name);
            } catch (InterruptedException e) {
                Logger.printStakeTrace(e);
            }

            // executeRenderTask hands back the result before runTask, so queued runnables run
            // after the waiting caller is released.
            if (mCurrentTask.taskFlag == TaskWrapper.TYPE_RENDER) {
                log("渲染线程： --- TYPE_RENDER");
                executeRenderTask(mCurrentTask);
                log("渲染线程： ---  完成渲染  ---");
                runTask();
            } else if (mCurrentTask.taskFlag == TaskWrapper.TYPE_EXIT) {
                log("渲染线程： --- TYPE_EXIT");
                // Pending runnables such as framebuffer releases run first, while EGL is still
                // live; the result is offered last so removeTask waits until teardown is done.
                runTask();
                isStarted = false;
                onGLThreadDestroy();
                egl14Wrapper.releaseEgl();
                log("渲染线程： ---线程完全退出---");
                // Clearing the thread reference lets the next startRender create a fresh thread.
                mRenderThread = null;
                try {
                    mResultQueue.offer(mCurrentTask,BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "executeRenderTask: mResultQueue.put(currentTask)退出塞结果 failed");
                    log("渲染线程： ---mResultQueue.put 出现问题 TYPE_EXIT-----------------------  ");
                }
                return;
            }
        }
    }

    private TaskWrapper mCurrentTask;

    /**
     * On the first run the framebuffer is created at the task size, checked for completeness and
     * its texture reported through onTextureCreated; an incomplete one throws, which ends the
     * thread via SharedThread.run.
     */
    private void executeRenderTask(TaskWrapper currentTask) {

        int width = currentTask.mSize.x;
        int height = currentTask.mSize.y;

        if (currentTask.frameBuffer == null) {
            log("渲染线程： ---  frameBuffer 进行创建  ---");
            GLFrameBuffer frameBuffer = new GLFrameBuffer(width, height);
            currentTask.frameBuffer = frameBuffer;
            frameBuffer.activityFrameBuffer(width, height);

            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException(this + ": Failed to set up render buffer with status " + status
                        + " and error " + GLES20.glGetError());
            }
            // Storing textureOut is what makes isTextureAvailable report this texture.
            int texture = frameBuffer.getTexture_out()[0];
            currentTask.textureOut = texture;
            currentTask.callback.onTextureCreated(currentTask.name, texture);
        }

        int[] frameBufferObj = currentTask.frameBuffer.getFrameBuffer();
        // Even without a framebuffer object the task is handed back so the caller does not wait
        // out the full timeout; nothing is drawn.
        if (frameBufferObj == null) {

            try {
                Log.e(TAG, "executeRenderTask: frameBuffer[]==null!!!!!"+currentTask.name);
                mResultQueue.offer(currentTask,BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "executeRenderTask: mResultQueue.put(currentTask) frameBuffer[]==null!!!!!   put 结果 failed");
            }
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferObj[0]);

        // The viewport covers the whole task buffer, e.g. a 720x1280 task draws to 0,0,720,1280.
        GLES20.glViewport(0, 0, width, height);

        // mark and check have empty bodies.
        mark("alllll");

        // 绘制背景纹理
        mark("drawTexureIn");
        drawTextureIn(currentTask.callback.getBgTexture(), currentTask.mSize.x, currentTask.mSize.y);
        check("drawTexureIn");

        log("渲染线程： ---  onRender 开始你的渲染  ---,name:"+mCurrentTask.name);
        mark("onRender");
        // mCurrentTask is the same object as currentTask when called from glRun.
        currentTask.callback.onRender(mCurrentTask.name);
        check("onRender");
        check("alllll");

        log("渲染线程： ---  onRender 你的表演结束 88  ---");

        try {
        log("渲染线程： --- 塞个结果回去  --- ResultQueue:" + mResultQueue.hashCode());
            mResultQueue.offer(currentTask,BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
            log("渲染线程： --- 塞完结果  ---");
        } catch (InterruptedException e) {
            log("executeRenderTask: mResultQueue.put(currentTask)塞个结果failed");
            Logger.printStakeTrace(e);
        }
    }


    private LazyFilter mLazyFilter;

    /**
     * The background is drawn only for a positive texture id while fewer than two tasks exist;
     * e.g. one task with texture 7 disables the engine clear and draws 7, while two tasks enable
     * the clear and skip it.
     */
    private void drawTextureIn(int texture, int w, int h) {
        if (texture > 0 && mTaskWrappers.size() < 2 ) {
            if (mLazyFilter == null) {
                // Created on the render thread because the filter needs its GL context.
                mLazyFilter = new LazyFilter();
                mLazyFilter.create();
            }
            log("drawTextureIn: ---enableClearColor ---");
            XE3DEngine.getInstance().enableClearColor(false);
            log("drawTextureIn: ---draw ---");

            mLazyFilter.draw(texture);
            log("drawTextureIn: ---背景纹理绘制---");
        } else {
            log("drawTextureIn: ---背景纹理不用绘制---");
            XE3DEngine.getInstance().enableClearColor(true);
        }
    }


    /**
     * Runs until the queue is empty, including jobs added while draining.
     */
    private void runTask() {

        while (!mRunnables.isEmpty()) {
            mRunnables.poll().run();
        }

    }

    /**
     * Clearing both queues keeps entries from an earlier thread out of this thread's handshakes.
     */
    private void onGLThreadStart() {
        mTaskQueue.clear();
        mResultQueue.clear();
    }

    private void onGLThreadDestroy() {
        // 销毁
        XE3DEngine.getInstance().endEngine();
        if(mLazyFilter != null) {
            mLazyFilter.destroy();
            // Nulling the filter makes the next render thread create it in its own context.
            mLazyFilter = null;
        }
        log("渲染线程： ---onGLThreadDestroy---清空了任务queue跟结果queue");
    }

    /**
     * Identity is the name, or the callback when the name is null, and hashCode follows the same
     * rule; taskFlag defaults to 0, TYPE_RENDER, so tasks from addRenderTask need no flag.
     */
    private class TaskWrapper {
        public static final int TYPE_RENDER = 0;
        public static final int TYPE_EXIT = 1;
        public String name;
        public OnRenderCallback callback;
        public int textureOut;
        public GLFrameBuffer frameBuffer;
        public int textureIn;
        public int taskFlag;
        public Point mSize;


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TaskWrapper that = (TaskWrapper) o;

            if (name != null)
                return name.equals(that.name);

            return callback != null && callback.equals(that.callback);

        }

        @Override
        public int hashCode() {
            if (name != null)
                return name.hashCode();

            if (callback != null)
                return callback.hashCode();
            return 0;
        }

        @Override
        public String toString() {
            return "name:"+name + ",type = " + taskFlag+"-hashCode:"+hashCode();
        }
    }

    /**
     * All three methods are called on the render thread: onTextureCreated once per framebuffer
     * creation, getBgTexture and onRender on each render with the task framebuffer bound.
     */
    public interface OnRenderCallback {
        void onRender(String name);
        int getBgTexture();
        void onTextureCreated(String name, int textureOut);
    }


    /**
     * Reads w*h RGBA pixels, four bytes each (100x100 needs 40000 bytes), from the framebuffer
     * bound on the calling GL thread into a bitmap and logs the elapsed milliseconds.
     */
    public static void shot(int w, int h) {
        ByteBuffer rgbaBuf = ByteBuffer.allocateDirect(w * h * 4);
        rgbaBuf.position(0);
        long currentTimeMillis = System.currentTimeMillis();
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuf);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(rgbaBuf);
        currentTimeMillis = System.currentTimeMillis() - currentTimeMillis;
        Logger.d("shotScreen time--" + currentTimeMillis);
    }

    private void mark(String key) {
    }

    private void check(String key) {
    }
    private void log(String msg) {
        if (LOG_TOGGLE) {
            Log.d(TAG, msg);
        }
    }
}

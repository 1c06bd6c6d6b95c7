/*
 * Java wrapper around native AR scene elements, which are 3D models and particle effects. Static
 * methods act on the scene as a whole: starting and destroying it, setting the camera direction,
 * computing a matrix and switching anti-aliasing. The two factory methods create a native element
 * and wrap the handle they get back in an instance. Every instance method passes that stored
 * handle to a native call. The engine-running check guards only initScene, detroy, the factories
 * and deleteElement; instance methods call native code without it.
 */
package com.dorviria.xeengine.xnative;

import com.dorviria.xeengine.XE3DEngine;

/**
 * disc: AR视图和AR模型对象
 */
public final class XEArElement {
    /**
     * Handle returned by native element creation. Each instance method passes it unchanged as the
     * first native argument, and the factories only store values above zero.
     */
    protected long  nativePtr;
    /**
     * Public and unchecked, so any value can be wrapped here. The factories call it only after a
     * handle greater than zero comes back.
     */
    public XEArElement(long nativePtr) {
        this.nativePtr = nativePtr;
    }

    /**
     * Returns null without touching native code when the engine is not running; otherwise returns
     * the native string, with isPush passed straight through.
     */
    public static String initScene(boolean isPush){
        if (!XE3DEngine.getInstance().isRunning()) {
            return null;
        }
        return nativeInitScene(isPush);
    }

    /**
     * Does nothing when the engine is not running, so the native scene is only torn down while the
     * engine runs.
     */
    public static void  detroy() {
        if (!XE3DEngine.getInstance().isRunning()) {
            return;
        }
        natvieDestroyScene();
    }

    /**
     * 设置摄影机位置
     * @param dir 设置摄影机位置
     */
    public static void setCameraDir(float[] dir){
        // Arrays shorter than three, such as {0f, 0f}, are dropped silently and nothing reaches
        // native code. Unlike the other scene calls, this one has no engine-running check.
        if (dir == null || dir.length < 3) {
            return ;
        }
        nativeSetCameraDir(dir);
    }

    /**
     * 创建 AR模型
     */
    public static XEArElement createModelElement(String modelpath) {
        if (!XE3DEngine.getInstance().isRunning()) {
            return null;
        }
        // A handle of zero or less is treated as a failed load and yields null, so callers must
        // check the result before using it.
        long ptr = nativeCreateModelElement(modelpath);
        if (ptr > 0) {
            return new XEArElement(ptr);
        } else
            return null;
    }

    /**
     * 计算矩阵
     * @param dir    参数不能为null
     * @param rotate 参数不能为null
     * @param pos    参数不能为null
     */
    public static float[] getMatrix(float[] dir, float[] rotate, float scale, float[] pos) {
        // Each of dir, rotate and pos needs at least three values. If any is null or short, the
        // method returns null instead of throwing; scale is a plain number and is passed through
        // unchecked.
        if(dir == null || dir.length < 3 ||
                rotate == null || rotate.length < 3 ||
                pos == null || pos.length < 3){
            return null;
        }
        return nativeGetMatrix(dir, rotate, scale, pos);
    }

    /**
     * 添加动画
     * @param animationPath 动画文件路径 .lpa
     * @param isLoop       是否循环
     */
    public void addAnimation(String animationPath, boolean isLoop){
        // From here on, instance methods pass the handle and their arguments straight to native
        // code, with no engine check and no argument checks unless one is written out.
        nativeAddAnimation(nativePtr,animationPath, isLoop);
    }

    /**
     * 移除动画
     * @param animationPath 动画文件路径 .lpa
     */
    public void removeAnimWrapper(String animationPath){
        nativeRemoveAnimWrapper(nativePtr,animationPath);
    }

    /**
     * 移除动画
     * @param index 一次性生成的动画索引
     */
    public void removeAnimWrapperForAddIndex(int index){
        nativeRemoveAnimWrapperForAddIndex(nativePtr,index);
    }

    /**
     * 移除所有动画
     */
    public void removeAllAnimWrapper(){
        nativeRemoveAllAnimWrapper(nativePtr);
    }

    /**
     * 播放指定动画
     * @param animationIndex 动画的index
     */
    public void playAnimation(int animationIndex){
        nativePlayAnimation(nativePtr,animationIndex);
    }

    /**
     * 自适应大小
     */
    public void autoSizeFit(){
        nativeAutoSizeFit(nativePtr);
    }


    /**
     * 加速版本自适应大小
     * @param scale 0~1
     */
    public void autoSizeFitWithScale(float scale){

        // The documented 0 to 1 range for scale is not enforced here; any float reaches native
        // code.
        nativeAutoSizeFitWithScale(nativePtr,scale);
    }

    /**
     * 微创适配功能，屏幕则将区域转世界矩阵
     * 主要用于自动使用创建是用的matrix计算自适应
     * @param min 最小的点的坐标
     * @param max 最大的点坐标
     * @param loc 坐标偏移
     */
    public  float[] fitToScreenRectangles(float[] min, float[] max,
                                          float[] loc){
        // min and max must each hold at least two values and loc at least three; otherwise the
        // method returns null and native code is not called.
        if(min == null || min.length < 2 ||
                max == null || max.length < 2 ||
                loc == null || loc.length < 3){
            return null;
        }
        return nativeFitToScreenRectangles(nativePtr, min, max, loc);
    }

    /**
     * 创建粒子视图
     * @param particlePath 粒子文件路径
     */
    public static XEArElement createParticleElement(String particlePath) {
        if (!XE3DEngine.getInstance().isRunning()) {
            return null;
        }
        // Same rule as for models: a handle of zero or less means failure, and the caller gets
        // null.
        long ptr = nativeCreateParticleElement(particlePath);
        if (ptr > 0) {
            return new XEArElement(ptr);
        } else
            return null;
    }

    //particle 需要
    /**
     * 播放
     */
    public void play(){
        // Nothing here checks whether the element was made by createParticleElement; the call goes
        // to native code for any element.
        nativePlay(nativePtr);
    }

    /**
     * 设置显示隐藏
     * @param isHidden false 显示 true 隐藏
     */
    public void setHidden(boolean isHidden){
        nativeSetHidden(nativePtr, isHidden);
    }

    /**
     * 是否隐藏
     */
    public boolean isHidden(){
        return nativeIsHidden(nativePtr);
    }

    /**
     * 设置是所在位置
     * @param loc 注意参数为非null
     */
    public void setElementLoc(float[] loc){
        // loc is handed to native code with no null or length check, unlike setScreenLocation and
        // setElementMatrix.
        nativeSetElementLocation(nativePtr,loc);
    }

    /**
     * 获得element所在位置
     */
    public float[] getElementLoc(){
        return nativeGetElementLocation(nativePtr);
    }

    /**
     * 设置变换矩阵
     * @param matrix 矩阵
     * @note matrix 的数量要>=16
     */
    public void setElementMatrix(float[] matrix){
        // A matrix with fewer than 16 values is ignored without any signal, so a short array
        // leaves the element's transform unchanged.
        if (matrix == null || matrix.length < 16) {
            return;
        }
        nativeSetElementMatrix(nativePtr,matrix);
    }

    /**
     * 设置缩放大小
     * @param scale 缩放大小
     */
    public void setElementScale(float[] scale){
        // The scale array is passed as is; its length is not checked here.
        nativeSetElementScale(nativePtr,scale);
    }

    /**
     * 设置屏幕移动位置
     * @param location 位置
     * @note location的数量要>=2
     */
    public void setScreenLocation(float[] location){
        // Needs at least two values; null or shorter arrays are dropped silently.
        if(location == null || location.length < 2){
            return;
        }
        nativeSetScreenLocation(nativePtr,location);
    }

    /**
     * 绕x轴转动
     * @param fValue 角度
     */
    public void roatteX(float fValue){
        // fValue goes to native code unchanged; its unit is decided there.
        nativeRotateX(nativePtr,fValue);
    }

    /**
     * 绕y轴转动
     * @param fValue 角度
     */
    public void roatteY(float fValue){
        nativeRotateY(nativePtr,fValue);
    }

    /**
     * 绕z轴旋转
     * @param fValue 旋转的角度
     */
    public void roatteZ(float fValue){
        nativeRotateZ(nativePtr,  fValue);
    }

    /**
     * 设置描边
     */
    public void setOutLine(float lineWidth, float[] lineColor){
        // lineColor is passed with no null or length check.
        nativeSetOutLine(nativePtr,lineWidth,lineColor);
    }

    public String getElementName(){
        return nativeGetElementName(nativePtr);
    }

    /**
     * Returns without effect when the engine is not running, or when the element is null or holds
     * a handle of zero or less. The wrapper's nativePtr field is left as it was after the native
     * delete.
     */
    public static void deleteElement(XEArElement element){
        if (!XE3DEngine.getInstance().isRunning()) {
            return;
        }
        if(element != null && element.nativePtr > 0){
            nativeDeleteElement(element.nativePtr);
        }
    }


    /**
     * These two global anti-aliasing switches call native code with no engine-running check.
     */
    public static void setFXAAEnabled(boolean enabled) {
        nativeSetFXAAEnabled(enabled);
    }

    public static void setSSAAEnabled(boolean enabled) {
        nativeSetSSAAEnabled(enabled);
    }




    /**
     * Scene-level natives take no handle. Element-level natives, whether declared static or
     * instance, all receive the handle as an explicit first argument.
     */
    private static native String nativeInitScene(boolean isPush);
    private static native void natvieDestroyScene();
    private static native void        nativeSetCameraDir(float[] dir);
    private static native long        nativeCreateModelElement(String modelPath);
    private static native float[]     nativeGetMatrix(float[] dir, float[] rotate, float scale,float[] pos);

    private static native void          nativeSetFXAAEnabled(boolean enabled);
    private static native void          nativeSetSSAAEnabled(boolean enabled);
    private native        void          nativeAddAnimation(long ptr, String animationPath, boolean isLoop);
    private native        void          nativePlayAnimation(long ptr, int animationIndex);
    private native        void          nativeAutoSizeFit(long ptr);
    private native        void          nativeAutoSizeFitWithScale(long ptr, float scale);
    private native        float[]       nativeFitToScreenRectangles(long ptr, float[] min, float[] max, float[] loc);
    private static native long          nativeCreateParticleElement(String particlePath);
    private native        void          nativePlay(long ptr);

    private native        void          nativeSetHidden(long ptr, boolean isHidden);
    private native        boolean       nativeIsHidden(long ptr);
    private native        void          nativeSetElementLocation(long ptr, float[] loc);
    private native        float[]       nativeGetElementLocation(long ptr);
    private native        void          nativeSetElementMatrix(long ptr, float[] matrix);
    private native        void          nativeSetElementScale(long ptr, float[] scale);
    private native        void          nativeSetScreenLocation(long ptr, float[] location);
    private native        String        nativeGetElementName(long ptr);
    private static native void          nativeDeleteElement(long ptr);

    private static native void         nativeRotateX(long ptr, float fValue);
    private static native void         nativeRotateY(long ptr, float fValue);
    private static native void         nativeRotateZ(long ptr, float fValue);
    private static native void         nativeSetOutLine(long ptr, float lineWidth, float[] lineColor);

    private static native void         nativeRemoveAnimWrapper(long ptr, String animationPath);
    private static native void         nativeRemoveAnimWrapperForAddIndex(long ptr, int index);
    private static native void         nativeRemoveAllAnimWrapper(long ptr);

}

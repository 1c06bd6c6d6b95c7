package com.dorviria.xeview;

/**
 * XERenderView 的控制器接口
 */
public interface IXeRenderViewController {
    /**
     * 绑定view
     * @param view
     */
    void bindView(XERenderView view);

    /**
     * XERenderView 配置
     * @param config
     */
    void config(XEViewConfig config);

    /**
     * 初始化资源
     * @param callback
     */
    void prepare(XERenderViewController.OnPreparedCallback callback);

    /**
     * 加载场景
     * @param scenePath
     */
    void loadScene(String scenePath);


    /**
     * 主动调用渲染引擎的onresume方法
     */
    void onResume();

    /**
     * 主动调用渲染引擎的onpause方法
     */
    void onPause();

    /**
     * 启用，禁用接受触摸事件的能力
     * @param enable
     */
    void enableTouchMode(boolean enable);

}

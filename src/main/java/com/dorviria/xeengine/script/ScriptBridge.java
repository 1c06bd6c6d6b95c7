/*
 * Two-way message bridge between Java and Lua scripts run by the native engine. Java reaches Lua
 * through call, which is synchronous only on the render thread, or through callAsync, which tags
 * each request with a callID and parks its Callback until luaCallbackForNative delivers the reply.
 * Lua reaches Java through luaCallJava and luaCallJavaAsync. These look up a registered object or
 * Class by name and reflectively invoke a public method taking a String, plus a Callback for the
 * async form.
 */
package com.dorviria.xeengine.script;

import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class ScriptBridge {

    /**
     * Maps a registered name to either a Class, whose static methods are invoked with a null
     * receiver, or an instance, whose instance methods are invoked.
     */
    private static Map<String,Object> handlers = new HashMap<String,Object>();
    /**
     * Pending async Lua replies keyed by callID; an entry is removed once luaCallbackForNative
     * fires it.
     */
    private static Map<String,Callback> callbacks = new HashMap<String,Callback>();
    /**
     * Appended to each callID so repeated calls to the same handler and action get distinct keys,
     * e.g. "ui.show.0" then "ui.show.1".
     */
    private static int callNumID = 0;

    /**
     * Wraps the native callback reference handed over by luaCallJavaAsync, so Java code can answer
     * Lua later.
     */
    private static class JCallback implements Callback{

        private long pCallback;

        private JCallback(long pCallback) {
            this.pCallback = pCallback;
        }

        @Override
        public void call(final String callbackMsg) {
            // Calls native directly when already on the render thread; otherwise it defers to the
            // engine queue.
            if(XE3DEngine.getInstance().getDirector().isRenderThread())
                ScriptBridge.nativeCallback(pCallback, callbackMsg);
            else
                XE3DEngine.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeCallback(pCallback, callbackMsg);
                    }
                });
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // When this wrapper is garbage-collected, the native callback is released on the
            // engine queue; nothing else in JCallback frees it.
            XE3DEngine.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeDeleteCallbackFunc(pCallback);
                }
            });
        }
    }

    public interface Callback{
        void call(String msg);
    }

    /**
     * Java调用Lua脚本方法
     * @param handler 脚本在Java中的注册名
     * @param action 方法名
     * @param message 参数
     * @return 调用返回值，非渲染线程调用时返回null
     */
    public static String call(final String handler,final String action,final String message){

        String result = null;

        if(XE3DEngine.getInstance().getDirector().isRenderThread()){
            result = nativeJavaCallLua(handler,action,message);
        }else{
            // The queued call's return value is dropped.
            XE3DEngine.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeJavaCallLua(handler, action, message);
                }
            });
        }
        return result;
    }

    public static void callAsync(final String handler,final String action,final String message,final Callback callback){
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                // The ID is built inside the queued task, so the counter advances on the engine
                // queue. A null callback still gets an ID but no map entry, so a later reply for
                // it is ignored.
                String callID = handler + "." + action + "." + callNumID++;
                if(callback != null)
                    callbacks.put(callID, callback);
                nativeJavaAsyncCallLua(handler, action, message, callID);
            }
        });
    }

    /**
     * 注册Java类注册，用来给Lua脚本回调Java使用
     * 注册时静态类请使用Static.class,成员类则使用object,特别注意，注册的类否不要混糅使用，防止无法正确的回调方法
     * @param object 类对象
     * @param handlerName 类注册名
     */
    public static void regist(Object object,String handlerName){
        handlers.put(handlerName, object);
    }

    /**
     * 反注册脚本
     * @param handlerName 类注册名
     */
    public static void unregist(String handlerName){
        handlers.remove(handlerName);
    }

    /**
     * 反注册所有的已注册脚本
     */
    public static void unregistAll(){
        handlers.clear();
    }

    public static void luaCallbackForNative(String message, String callID){
        // Unknown or already-used callIDs are ignored, and the entry is removed after the callback
        // runs, so each reply fires at most once.
        if(callbacks.get(callID) != null){
            Callback callback = callbacks.get(callID);
            callback.call(message);
            callbacks.remove(callID);
        }
    }
    /**
     *  Lua回调Java实现
     * @param handler 注册名
     * @param action 方法名
     * @param message 参数
     * @return 返回参数
     */
    public static String luaCallJava(String handler,String action,String message){

        Object value = handlers.get(handler);
        if(value == null){
            Logger.e("[ScriptBridge]", handler + "未注册");
            return null;
        }

        Class<?> cls;
        Object obj;

        if(value instanceof Class<?>){
            cls = (Class<?>) value;
            obj = null;
        }else{
            cls = value.getClass();
            obj = value;
        }

        try {
            // getMethod finds only public methods, inherited ones included, that take exactly one
            // String. The result is cast to String, so a non-String return throws
            // ClassCastException.
            Method method = cls.getMethod(action, String.class);
            return (String) method.invoke(obj,message);
        } catch (NoSuchMethodException e) {
            Logger.e("[LUA][BRIDGE]", handler + "中并没有" + action + "这个方法");
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lua回调Java实现
     * @param handler 注册名
     * @param action 方法名
     * @param message 参数
     */
    public static void luaCallJavaAsync(String handler, String action, String message, long pCallback) {
        Object value = handlers.get(handler);
        if(value == null){
            Logger.e("[ScriptBridge]", handler + "未注册");
            // No JCallback will own pCallback on this path, so the native callback is deleted
            // here.
            nativeDeleteCallbackFunc(pCallback);
            return;
        }

        Class<?> cls;
        Object obj;

        if(value instanceof Class<?>){
            cls = (Class<?>) value;
            obj = null;
        }else{
            cls = value.getClass();
            obj = value;
        }

        try {
            // The target must be public with parameters (String, Callback). The JCallback created
            // for the call owns pCallback from here on and frees it when collected.
            Method method = cls.getMethod(action, String.class, Callback.class);
            method.invoke(obj,message,new JCallback(pCallback));
        } catch (NoSuchMethodException e) {
            Logger.e("[ScriptBridge]", handler + "中并没有" + action + "这个方法");
            nativeDeleteCallbackFunc(pCallback);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private static native String nativeJavaCallLua(String handler,String action,String message);
    private static native void nativeJavaAsyncCallLua(String handler, String action, String message, String callID);
    private static native void nativeDeleteCallbackFunc(long callback);
    private static native void nativeCallback(long callback, String msg);
}

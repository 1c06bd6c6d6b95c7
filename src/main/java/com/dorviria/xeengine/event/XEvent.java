package com.dorviria.xeengine.event;

/**
 * 如果需要与业务层进行交互，可以做一个event的事件系统
 */


/*
 * 可以定义一系列的类实现自己的功能，一个Event的基类与多个Event实现地的子类
 * 
 * */
public interface XEvent {
}

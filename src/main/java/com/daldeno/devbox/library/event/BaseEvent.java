/*
 * Holds one optional receiver class with a getter and setter; subclasses add the event's own data.
 */
package com.daldeno.devbox.library.event;

/**
 * 事件基类。target 记录发送方指定的接收者（可为 null），不参与 Gson 序列化。
 */
public class BaseEvent {

    private transient Class<?> target;

    public BaseEvent() {
    }

    public Class<?> getTarget() {
        return target;
    }

    public void setTarget(Class<?> target) {
        this.target = target;
    }
}

/*
 * Carries whether the network is usable, set by the only constructor, plus an optional message.
 */
package com.daldeno.devbox.library.event;

/**
 * 网络状态变化事件（sticky）。
 */
public class NetworkEvent extends BaseEvent {

    public boolean available;
    /** 可选的提示文字，默认为 null */
    public String message;

    public NetworkEvent(boolean available) {
        this.available = available;
    }
}

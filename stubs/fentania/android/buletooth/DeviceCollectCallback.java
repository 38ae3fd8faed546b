/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): the callback through
 * which DeviceCollectService hands its JSON events to the app (the app passes lambdas).
 */
package fentania.android.buletooth;

public interface DeviceCollectCallback {
    void OnNotify(String json);
}

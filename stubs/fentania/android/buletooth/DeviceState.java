/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): a band's id with its
 * connection state ("connecting", "connected", "disconnected") or bind state ("bind", "unbind"),
 * as DeviceCollectService turns it into {"deviceId":..,"state":..}.
 */
package fentania.android.buletooth;

public class DeviceState {
    private final Long id;
    private final String state;

    public DeviceState(Long id, String state) {
        this.id = id;
        this.state = state;
    }

    public Long Getid() {
        return id;
    }

    public String GetState() {
        return state;
    }
}

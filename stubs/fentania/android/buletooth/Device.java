/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): a band seen by a scan or
 * bound earlier: its id (read from the advertisement, see BluetoothLeLink) and its MAC address.
 */
package fentania.android.buletooth;

public class Device {
    public final Long id;
    public final String mac;

    public Device(Long id, String mac) {
        this.id = id;
        this.mac = mac;
    }
}

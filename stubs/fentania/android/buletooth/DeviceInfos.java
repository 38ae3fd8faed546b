/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): the bands one scan has
 * found so far, handed to DeviceCollectService as a scan result.
 */
package fentania.android.buletooth;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfos {
    public final List<DeviceInfo> deviceInfos;

    public DeviceInfos(List<DeviceInfo> deviceInfos) {
        this.deviceInfos = new ArrayList<>(deviceInfos);
    }
}

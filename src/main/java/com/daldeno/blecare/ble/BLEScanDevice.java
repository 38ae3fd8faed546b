/*
 * Scan result that FentaniaBTProvider builds with Gson from the SDK's scan callback and posts on
 * EventBus. It holds the found devices, each with an id and a connected flag, plus an integer
 * completion marker.
 */
package com.daldeno.blecare.ble;

import java.util.List;

public class BLEScanDevice {

    public List<ScanDetails> devices;
    public int isCompleted;

    public static class ScanDetails {

        public String deviceid;
        public boolean isConnected;

        public ScanDetails(String deviceid) {
            this.deviceid = deviceid;
        }

        public ScanDetails() {

        }

        @Override
        public boolean equals(Object obj) {
            // Matches the same instance, or another ScanDetails with an equal deviceid.
            // isConnected is ignored, so list lookups such as contains or indexOf match on the id
            // alone.
            return (obj != null) && this == obj ||
                    (obj instanceof ScanDetails) && (((ScanDetails) obj).deviceid.equals(deviceid));
        }
    }
}

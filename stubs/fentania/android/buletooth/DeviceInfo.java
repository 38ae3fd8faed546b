/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): one band as a scan lists
 * it (id, model = the advertised name, the advertised id bytes in Base64) or a data packet from it.
 */
package fentania.android.buletooth;

public class DeviceInfo {
    private final Long id;
    private final String deviceModel;
    private final String base64BroadcastData;
    private final String base64Data;

    public DeviceInfo(Long id, String deviceModel, String base64BroadcastData, String base64Data) {
        this.id = id;
        this.deviceModel = deviceModel == null ? "" : deviceModel;
        this.base64BroadcastData = base64BroadcastData == null ? "" : base64BroadcastData;
        this.base64Data = base64Data == null ? "" : base64Data;
    }

    public Long Getid() {
        return id;
    }

    public String GetdeviceModel() {
        return deviceModel;
    }

    public String Getbase64BroadcastData() {
        return base64BroadcastData;
    }

    public String Getbase64Data() {
        return base64Data;
    }
}

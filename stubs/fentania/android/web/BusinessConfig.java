/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): BusinessConfig keeps the
 * connection settings that DeviceCollectService.SetConfig hands over. Only the members
 * DeviceCollectService calls; every value defaults to "" (the service compares with "").
 */
package fentania.android.web;

public class BusinessConfig {
    private static final BusinessConfig INSTANCE = new BusinessConfig();

    private volatile String mpid = "";
    private volatile String openid = "";
    private volatile String host = "";
    private volatile String account = "";
    private volatile String appId = "";
    private volatile String token = "";

    public static BusinessConfig getInstance() {
        return INSTANCE;
    }

    public void SetMPID(String value) { mpid = orEmpty(value); }

    public void SetOPENID(String value) { openid = orEmpty(value); }

    public void SetHost(String value) { host = orEmpty(value); }

    public void SetAccount(String value) { account = orEmpty(value); }

    public void SetAppID(String value) { appId = orEmpty(value); }

    public void SetToken(String value) { token = orEmpty(value); }

    public String GetMPID() { return mpid; }

    /** The misspelt name is the one the service calls. */
    public String GetOENID() { return openid; }

    public String GetHost() { return host; }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}

// Stand-in for the Toutiao SDK (InitConfig): the settings AppLog.init keeps.
package com.bytedance.applog;

public class InitConfig {
    final String appId, channel;
    int uriConfig;
    boolean enablePlay;
    String appName;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setUriConfig(int v) { uriConfig = v; }

    public void setEnablePlay(boolean v) { enablePlay = v; }

    public void setAppName(String v) { appName = v; }
}

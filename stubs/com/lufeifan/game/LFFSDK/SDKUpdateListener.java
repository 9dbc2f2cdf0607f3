// Stand-in for the game's H5 SDK (SDKUpdateListener): the game page's calls to the host app.
package com.lufeifan.game.LFFSDK;

public interface SDKUpdateListener {
    void updateNick(String serverId, String role_name);

    void updateLevel(String serverId, String role_name, int level);

    void loginServer(String serverid, String servername);

    void recharge(String serverId, int rechargeValue, String cporderid, String extraPayInfo);
}

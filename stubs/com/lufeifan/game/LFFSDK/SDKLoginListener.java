// Stand-in for the game's H5 SDK (SDKLoginListener): receives the game page's login URL.
package com.lufeifan.game.LFFSDK;

public interface SDKLoginListener {
    void loginGame(String url);
}

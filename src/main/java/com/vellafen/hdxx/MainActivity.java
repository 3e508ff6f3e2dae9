package com.vellafen.hdxx;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: the hooks that the game's Unity scripts call, which each channel's
 * activity implements.
 */
public abstract class MainActivity extends UnityPlayerActivity {

    /**
     * Each hook is called from the game's Unity scripts and implemented by a channel's subclass.
     */
    protected abstract void Init();

    protected abstract void Login();

    protected abstract void Logout();

    /**
     * Every value arrives as a string, in this order.
     */
    protected abstract void Pay(String serverId, String price, String name, String productId, String platformId, String goodsId);

    protected abstract void Exit();

    protected abstract void PostEvent(String type, String jsonParam);
}

/*
 * Connects a Unity game to the dordetorCoreKit SDK by extending MainActivity. The game calls
 * Login, TWPay, PostEvent and the Get methods, and results go back to the Unity object
 * "SingleMono" through UnitySendMessage. onCreate builds the kit and registers its login, buy,
 * server-list and logout callbacks, so every method that uses the kit relies on onCreate having
 * run first. The uid field is the logged-in flag shared by the login callback, Logout and
 * showUCenter. The pause flag links onStop, onActivityResult and onResume to decide when the
 * floating touch view is shown again. Channel and platform values come from manifest meta-data,
 * with fixed fallbacks when a build placeholder was left unreplaced.
 */
package com.velmerex.arh;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.vellafen.hdxx.MainActivity;
import com.dordetor.softstarsdk.dordetorCoreKit;
import com.unity3d.player.UnityPlayer;

import java.util.Random;

import org.json.JSONObject;

/**
 * @describe Channel Package
 */
public class TWActivity extends MainActivity {
    /**
     * Created in onCreate. Every SDK call in this class goes through this instance, so it is null
     * until onCreate runs.
     */
    private dordetorCoreKit msoftstarCoreKit;

    /*登录必须 */
    private String uid;
    /*switch 必须*/
    private String switchUid;
    /**
     * Player ID copied from an onLoginRole event in PostEvent, but only when all three of its
     * fields are present.
     */
    private String roleId;
    /*支付必须*/
    private String orderID;

    /**
     * Set when the activity stops or when request 1 returns, so that onResume knows to show the
     * touch view again. onResume clears it once the view is shown.
     */
    private boolean pause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        /*sdk初始化*/
        msoftstarCoreKit = new dordetorCoreKit(TWActivity.this,"NAP_G");

        // Login results arrive here asynchronously after Login calls sdk_login.
        msoftstarCoreKit.setOnLoginEvent(new dordetorCoreKit.OnLoginEvent() {
            @Override
            public void onSuccess(String guid, String token) {
                Log.e("", "Login success:" + guid);

                //展示或者隐藏沙盒图标
                msoftstarCoreKit.createEasyTouchView();
                // The view is created and then hidden at once, so it stays out of sight until
                // PostEvent's onLoginRole, a purchase result or a later resume shows it.
                msoftstarCoreKit.hideEasyTouchView();

                // A non-null uid is what Logout and showUCenter test as the logged-in state. Unity
                // then gets guid and token joined by a bar: for example, guid "g1" and token "t1"
                // are sent as "g1|t1".
                uid=guid;

                //发送数据给unity
                UnityPlayer.UnitySendMessage("SingleMono", "OnSDKLoginCallBack",guid+"|"+token);

                msoftstarCoreKit.doGameLog();
            }

            @Override
            public void onError(String desc) {
                // A failure is only logged. uid keeps its previous value and Unity gets no
                // message.
                Log.e("", "Login error:" + desc);
            }
        });

        msoftstarCoreKit.setOnBuyEvent(new dordetorCoreKit.OnBuyEvent() {
            @Override
            public void onCompleted(String result) {
                Log.e("DEMO", "payment : " + result);
                // The touch view is shown after every purchase result, whatever the result string
                // says.
                msoftstarCoreKit.showEasyTouchView();
            }
        });

        msoftstarCoreKit.setOnGetServerListEvent(new dordetorCoreKit.OnGetServerListEvent() {
            @Override
            public void onCompleted(String result) {
                Log.e("", "Server List:" + result);
            }
        });

        msoftstarCoreKit.setOnLogoutEvent(new dordetorCoreKit.OnLogoutEvent() {
            @Override
            public void onCompleted(String result) {
                Log.e("SDKDEMO", "Logout : " + result);
                // Logout acts only while uid is set, so a repeated logout from the SDK sends Unity
                // a single OnSDKLoginOut.
                Logout();//調用註銷事件
            }
        });

    }

    /**
     * 获取配置参数
     */
    private boolean getMetaDataBooleanFromApplication(String keyName) {
        // Reads a boolean from the application's manifest meta-data. A missing key gives false
        // from Bundle.getBoolean. Any exception, including a missing meta-data bundle, is caught
        // and also yields false.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getBoolean(keyName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Left empty; all SDK setup happens in onCreate instead.
     */
    @Override
    protected void Init() {

    }

    /**
     * Only starts SDK login. The outcome comes back through the OnLoginEvent registered in
     * onCreate.
     */
    @Override
    protected void Login() {
        /*登录*/
        msoftstarCoreKit.sdk_login();

    }

    @Override
    protected void Logout() {
        // The null check makes logout repeatable. Unity is told once, then uid is cleared, so a
        // second call does nothing.
        if (uid != null) {
            msoftstarCoreKit.hideEasyTouchView();
            //通知unity 用户已注销
            UnityPlayer.UnitySendMessage("SingleMono", "OnSDKLoginOut","");
            // Clearing uid makes showUCenter show the login tip until the next successful login.
            uid = null;
        }
    }

    /**
     * The base Pay hook is empty here. Purchases go through TWPay, which also takes a payPoint for
     * sdk_buy.
     */
    @Override
    protected void Pay(String serverId, String price, String name, String productId, String platformId, String goodsId) {
    }

    /**
     * Builds a client order ID, hands it to the SDK with setChaname, then starts the purchase.
     * Completion is reported to the OnBuyEvent set in onCreate, and PostEvent's onPay check
     * depends on orderID having been set here.
     */
    public void TWPay(String serverId, String price, String name, String productId, String platformId, String goodsId,String payPoint) {

        // String.valueOf lets uid be logged before login, printing "null", because Log rejects a
        // null message.
        Log.i("uid",String.valueOf(uid));
        Log.i("payServerId",serverId);
        Log.i("payprice",price);
        Log.i("paynameInfo",name);
        Log.i("payproductIdInfo",productId);
        Log.i("payplatformIdInfo",platformId);
        Log.i("paygoodsIdInfo",goodsId);


        /*生成订单ID*/
        int max = 10000;
        int min = 0;
        Random random = new Random();
        // nextInt(10000) gives 0 to 9999, and % 10001 leaves that unchanged, so s has one to four
        // digits and is appended to the timestamp without padding. For example, time 1000, s 42,
        // server "s1", product "p1", platform "pf" and goods "g1" give "100042|s1|p1|pf|g1". Price
        // and name are not part of the ID.
        int s = random.nextInt(max)%(max-min+1) + min;

        /*整合订单*/
        orderID = String.valueOf(System.currentTimeMillis()) + s + "|" + serverId + "|" + productId + "|" + platformId + "|" + goodsId;

        /*传递订单数据*/
        msoftstarCoreKit.setChaname(orderID);

        /*开始支付*/
        msoftstarCoreKit.sdk_buy(payPoint);
    }

    /**
     * 切換用戶
     */
    public void OnSwitchUserSuccess() {
        // Replaces uid only when switchUid is non-null; otherwise the current user stays logged
        // in.
        if (switchUid != null) {
            uid = switchUid;
        }
    }


    /*提交应用'角色信息
     * @param     roleType 角色变更的类型  "CreateRole" "RoleLevelUp" "RoleEnterServer"  "RoleExitServer"
     */
    public void setSubmitRoleType(String roleType) {
        // A switch on a String throws NullPointerException when roleType is null, so callers must
        // pass one of the listed names or another non-null string.
        switch (roleType) {
            case "CreateRole":       //++++++++++++++++++++  创建角色    ++++++++++++++++++++++++++++++++
                break;

            case "RoleLevelUp":    //++++++++++++++++++++  等级提升    ++++++++++++++++++++++++++++++++
                break;

            case "RoleEnterServer":      //++++++++++++++++++++  进入服务器    ++++++++++++++++++++++++++++++++
                break;

            case "RoleExitServer":      //++++++++++++++++++++  退出服务器    ++++++++++++++++++++++++++++++++
                break;

        }
    }


    /*接受角色数据回调
     * @param     roleId 角色ID
     * @param     roleName 角色名称
     * @param     roleCreateTime 角色创建时间
     * @param     sex 性别,男,女
     * @param     zoneId 服务器ID
     * @param     zoneName 服务器名称
     * @param     roleLevel 角色等级
     * @param     roleCapacity 角色战斗力
     * @param     vcBalance 角色拥有的虚拟币数量
     * @param     vipLevel 角色vip等级
     * @param     power 玩家体力
     * @param     guildlevel 角色工会等级
     * @param     guildLeaderID 角色工会会长ID
     * @param     guildID 角色工会ID
     * @param     guildName 角色工会名称
     * @param     partyroleid 角色仙盟id
     * @param     partyroleName 角色仙盟名字
     * @param     professionID 职业ID
     * @param     profession 职业
     * @param     gameCurrency 角色游戏货币
     * @param     roleLevelUpTime 角色等级提升时间
     */
    public void getGameRolecallback(int roleId, String roleName, int roleCreateTime, String sex,
                                    int zoneId, String zoneName, int roleLevel, long roleCapacity,
                                    long vcBalance, int vipLevel, int power, int guildlevel,
                                    long guildLeaderID, long guildID, String guildName,
                                    long partyroleid, String partyroleName, String friendlist,
                                    long professionID, String profession, int gameCurrency, int roleLevelUpTime) {

        // Only roleId and roleName are logged. The other arguments are accepted but not stored in
        // any field.
        Log.e("gameRole", "fromUnity");

        Log.e("roleId", String.valueOf(roleId));
        // The guard is needed because Log.e rejects a null message, while roleId is an int and
        // always has a value to print.
        if (null != roleName) {
            Log.e("roleName", roleName);
        }

    }


    /**
     * 角色等级变化
     */
    public void SendLevelUpEvent(int playerLevel) {

    }

    @Override
    protected void Exit() {
        // moveTaskToBack sends the whole task to the background without finishing the activity.
        moveTaskToBack(true);
    }


    @Override
    protected void PostEvent(String type, String jsonParam) {
        // Every event that carries data follows one pattern: parse jsonParam, read string fields
        // with getString, and act only if all of them are non-empty. getString throws on a missing
        // key, and invalid JSON throws in the constructor. The empty catch then stops parsing, so
        // the remaining fields stay "" and the check fails.
        switch (type) {
            case "onLoginRole":   //++++++++++++++++++++  登录角色    ++++++++++++++++++++++++++++++++
                String playerName = "";
                String playerZone = "";
                String playerID = "";

                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    playerName = obj.getString("playerName");
                    playerZone = obj.getString("playerZone");
                    playerID = obj.getString("playerID");
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(playerName) && !TextUtils.isEmpty(playerZone) && !TextUtils.isEmpty(playerID)) {
                    // For example, {"playerName":"A","playerZone":"3","playerID":"77"} sets roleId
                    // to "77" and the SDK server ID to "3". If playerZone were missing, playerID
                    // would never be read and nothing here would run.
                    roleId = playerID;

                    /*设置唯一服务器ID*/
                    msoftstarCoreKit.setServerID(playerZone);

                    // The view change is posted with runOnUiThread so it runs on the UI thread,
                    // whichever thread PostEvent was called from.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            /** 显示沙盒浮动按钮 */
                            msoftstarCoreKit.showEasyTouchView();
                        }
                    });


                }
                break;
            case "onCreateLevelRole":   //++++++++++++++++++++  升级角色   ++++++++++++++++++++++++++++++++
                String playerNameInfo = "";
                String playerIDInfo = "";
                String playerZoneInfo = "";
                String playerLevelInfo = "";
                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    playerNameInfo = obj.getString("playerName");
                    playerIDInfo = obj.getString("playerID");
                    playerZoneInfo = obj.getString("playerZone");
                    playerLevelInfo = obj.getString("playerLevel");
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(playerNameInfo) &&
                        !TextUtils.isEmpty(playerIDInfo) &&
                        !TextUtils.isEmpty(playerZoneInfo) &&
                        !TextUtils.isEmpty(playerLevelInfo)) {

                }
                break;
            case "onPay":  //++++++++++++++++++++  支付    ++++++++++++++++++++++++++++++++
                String onPayItemInfo = "";
                String onPayPriceInfo = "";
                String onPayVirtualPriceInfo = "";
                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    onPayItemInfo = obj.getString("onPayItem");
                    Log.i("22",onPayItemInfo);
                    onPayPriceInfo = obj.getString("onPayPrice");
                    Log.i("22",onPayPriceInfo);
                    onPayVirtualPriceInfo = obj.getString("onPayVirtualPrice");
                    Log.i("22",onPayVirtualPriceInfo);
                } catch (Exception e) {
                }
                // orderID is part of this check, so it can pass only after TWPay has built an
                // order in this activity instance.
                if (!TextUtils.isEmpty(orderID) &&
                        !TextUtils.isEmpty(onPayItemInfo) &&
                        !TextUtils.isEmpty(onPayPriceInfo) &&
                        !TextUtils.isEmpty(onPayVirtualPriceInfo)) {

                }
                break;
            case "onPaySuccess":   //++++++++++++++++++++  支付成功    ++++++++++++++++++++++++++++++++
                String paySuccessOrderIdInfo = "";
                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    paySuccessOrderIdInfo = obj.getString("order");
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(paySuccessOrderIdInfo)) {

                }
                break;
            case "onReward":  //++++++++++++++++++++  奖励    ++++++++++++++++++++++++++++++++
                String rewardTypeInfo = "";
                String rewardInfo = "";
                String virtualTypeInfo = "";
                String remainingCountInfo = "";
                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    rewardTypeInfo = obj.getString("rewardType");
                    Log.i("22",rewardTypeInfo);
                    rewardInfo = obj.getString("reward");
                    Log.i("22",rewardInfo);
                    virtualTypeInfo = obj.getString("virtualType");
                    remainingCountInfo = obj.getString("remainingCount");
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(rewardTypeInfo) &&
                        !TextUtils.isEmpty(rewardInfo) &&
                        !TextUtils.isEmpty(virtualTypeInfo) &&
                        !TextUtils.isEmpty(remainingCountInfo)) {

                    // The comparison is case-sensitive, so "diamond" does not match.
                    if (virtualTypeInfo.equals("Diamond")) {

                    }
                }
                break;
            case "onConsume":  //++++++++++++++++++++  消费    ++++++++++++++++++++++++++++++++
                String onConsumeItemNameInfo = "";
                String onConsumeItemNumInfo = "";
                String onConsumeReasonInfo = "";
                String onConsumeRemainingCountInfo = "";
                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    onConsumeItemNameInfo = obj.getString("itemName");
                    Log.i("22",onConsumeItemNameInfo);
                    onConsumeItemNumInfo = obj.getString("itemNum");
                    Log.i("22",onConsumeItemNumInfo);
                    onConsumeReasonInfo = obj.getString("reason");
                    Log.i("22",onConsumeReasonInfo);
                    onConsumeRemainingCountInfo = obj.getString("remainingCount");
                    Log.i("22",onConsumeRemainingCountInfo);
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(onConsumeItemNameInfo) &&
                        !TextUtils.isEmpty(onConsumeItemNumInfo) &&
                        !TextUtils.isEmpty(onConsumeReasonInfo) &&
                        !TextUtils.isEmpty(onConsumeRemainingCountInfo)) {

                }
                break;

            case "onVirtualConsume":   //++++++++++++++++++++  钻石消费    ++++++++++++++++++++++++++++++++
                String onVirtualItemNameInfo = "";
                String onVirtualItemNumInfo = "";
                String onVirtualDiamondNumInfo = "";
                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    onVirtualItemNameInfo = obj.getString("itemName");
                    Log.i("22",onVirtualItemNameInfo);
                    onVirtualItemNumInfo = obj.getString("itemNum");
                    Log.i("22",onVirtualItemNumInfo);
                    onVirtualDiamondNumInfo = obj.getString("diamondNum");
                    Log.i("22",onVirtualDiamondNumInfo);
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(onVirtualItemNameInfo) &&
                        !TextUtils.isEmpty(onVirtualItemNumInfo) &&
                        !TextUtils.isEmpty(onVirtualDiamondNumInfo)) {

                }
                break;
            case "onBeginBattle":     //++++++++++++++++++++  战斗开始    ++++++++++++++++++++++++++++++++
                String enterWinBattleID = "";
                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    enterWinBattleID = obj.getString("battleID");
                    Log.i("22",enterWinBattleID);
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(enterWinBattleID)) {

                }
                break;
            case "onWinBattle":    //++++++++++++++++++++  赢得战斗    ++++++++++++++++++++++++++++++++
                String onwinBattleID = "";
                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    onwinBattleID = obj.getString("battleID");
                    Log.i("22",onwinBattleID);
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(onwinBattleID)) {
                }
                break;
            case "onLoseBattle":    //++++++++++++++++++++  输掉战斗    ++++++++++++++++++++++++++++++++
                String loseBattleID = "";
                String loseBattleReason = "";
                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    loseBattleID = obj.getString("battleID");
                    loseBattleReason = obj.getString("loseReason");
                    Log.i("22",loseBattleID);
                    Log.i("22",loseBattleReason);
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(loseBattleID) &&
                        !TextUtils.isEmpty(loseBattleReason)) {
                }
                break;
            case "onMessage":    //++++++++++++++++++++  留言    ++++++++++++++++++++++++++++++++
                String onMessageInfo = "";
                try {
                    JSONObject obj = new JSONObject(jsonParam);
                    onMessageInfo = obj.getString("content");
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(onMessageInfo)) {
                }
                break;
            case "onLogout":      //++++++++++++++++++++  退出    ++++++++++++++++++++++++++++++++

                break;
            case "getUserCenter":   //++++++++++++++++++++  获取用户中心是否开启
                int ret = 0;
                // Unity always receives "0" for getUserCenter.
                UnityPlayer.UnitySendMessage("SingleMono", "OnUserCenterResult", Integer.toString(ret));
                break;
            case "shareToFacebook":  //++++++++++++++++++++  分享到Facebook ++++++++++++++++++++++++++++++++

                break;
            case "showUCenter":    //++++++++++++++++++++  显示用户中心   ++++++++++++++++++++++++++++++++
                showUCenter();
                break;
            case "userFeedback":    //++++++++++++++++++++  显示用户反馈界面   ++++++++++++++++++++++++++++++++
                userFeedback();
                break;
            case "switchUser":    //++++++++++++++++++++  切换用户   ++++++++++++++++++++++++++++++++
                // switchUser only logs out, so Unity hears about it through OnSDKLoginOut, and
                // only if a user was logged in.
                switchUser();
                break;
            case "getChannelID":    //++++++++++++++++++++  获取ChannelID   ++++++++++++++++++++++++++++++++
                getChannelID();
                break;
            case "onGameStart":     //++++++++++++++++++++  游戏开始    ++++++++++++++++++++++++++++++++

                break;
            case "onGameEnd":      //++++++++++++++++++++   游戏结束    ++++++++++++++++++++++++++++++++

                break;
            case "onCreateRole":   //++++++++++++++++++++  创建角色    ++++++++++++++++++++++++++++++++

                break;
            case "recvGaiYa":   //++++++++++++++++++++  没用到    ++++++++++++++++++++++++++++++++

                break;
            case "recvYaSe":   //++++++++++++++++++++  没用到    ++++++++++++++++++++++++++++++++

                break;


            default:
                // Unknown event types are ignored without any reply to Unity.
                break;
        }
    }


    /**
     * 获取TD_Channel
     */
    private String getTDChannel() {
        // Returns "" when the package lookup fails. A value still equal to "%TD_CHANNEL%",
        // compared ignoring case, means the build did not substitute the placeholder, so a fixed
        // default is used instead.
        String tdChannel = "";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            tdChannel = ai.metaData.getString("TD_CHANNEL", "");
            Log.e("tdChannel", tdChannel);
            if (tdChannel.equalsIgnoreCase("%TD_CHANNEL%")) {
                tdChannel = "gamegsolch023";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return tdChannel;
    }

    /**
     * 获取TDAD_Channel
     */
    private String getTDADChannel() {
        // Same lookup and placeholder fallback as getTDChannel, but for the TDAD_CHANNEL key.
        String tdadChannel = "";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            tdadChannel = ai.metaData.getString("TDAD_CHANNEL", "");
            Log.e("tdadChannel", tdadChannel);
            if (tdadChannel.equalsIgnoreCase("%TDAD_CHANNEL%")) {
                tdadChannel = "gamegsolch023";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return tdadChannel;
    }

    /**
     * 获取Ip_channel
     */
    public void GetIpChannel() {
        // Unity always gets an OnIpChannelResult reply. If the package lookup fails, the reply is
        // an empty string.
        String ipChannel = "";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
            ipChannel = ai.metaData.getString("VELLAFEN_CHANNEL", "");
            // 未替换占位符时使用默认通道
            if (ipChannel.equalsIgnoreCase("%VELLAFEN_CHANNEL%")) {
                ipChannel = "D8-B0-14-E7-A6-92-A5-93-C5-CB-05-E0-40-B8-74-E6-DE-E1-27-79-24-06-60-3F";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage("SingleMono", "OnIpChannelResult", ipChannel);
    }

    /**
     * 获取PlatformId
     */
    public void GetPlatformId() {
        // For example, integer meta-data 5 is returned by getInt and sent as "5". The string
        // "%VELLAFEN_PLATFORM%" makes getInt return 0, then matches the placeholder and sends
        // "28". Any other string value, or a missing key, sends "0".
        int platformId = 0;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);

            platformId = ai.metaData.getInt("VELLAFEN_PLATFORM");
            if (platformId == 0) {
                // getString gives "" for a missing or integer-typed entry, which leaves platformId at 0.
                String platformValue = ai.metaData.getString("VELLAFEN_PLATFORM", "");
                if (platformValue.equalsIgnoreCase("%VELLAFEN_PLATFORM%")) {
                    platformId = 28;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("SingleMono", "OnPlatformIdResult", Integer.toString(platformId));
    }

    /**
     * 显示用户中心
     */
    public void showUCenter() {
        // uid is the logged-in test; without a login, only the toast tip appears.
        if (uid != null) {
            //用户中心
        } else {
            showTips();
        }
    }

    /*用户反馈*/
    public void userFeedback() {

    }

    /**
     * 切换用户
     */
    public void switchUser() {
        // Logout clears uid and notifies Unity. No new login is started here.
        Logout();
    }

    public String getChannelID() {

        return "";

    }

    /**
     * 显示提示
     */
    private void showTips() {
        // Uses the short toast duration and the activity as its context.
        Toast.makeText(TWActivity.this, "Please execute this operation after logging in", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

    }


    @Override
    protected void onStop() {
        // Hides the touch view whenever the activity leaves the screen and records that in pause,
        // so onResume can restore the view.
        super.onStop();
        //隐藏沙盒按钮
        msoftstarCoreKit.hideEasyTouchView();
		 pause=true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();

		// The flag keeps the first resume after onCreate from showing the view before login. It is
		// true only after onStop, or after request 1 returns in onActivityResult.
		if(pause) {
            msoftstarCoreKit.showEasyTouchView();
			pause=false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver runs only when the kit was created.
        if (msoftstarCoreKit != null) {
            msoftstarCoreKit.unregisterReceiver();
        }
        /** 注销沙盒浮动按钮 */
        msoftstarCoreKit.closeEasyTouchView();

        // Exit moves the task to the back as part of destruction.
        Exit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The button is shown again for either outcome of request 1.
        if(requestCode == 1 && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)){
            //显示沙盒浮动按钮
            msoftstarCoreKit.showEasyTouchView();
            // Setting pause makes the next onResume call showEasyTouchView once more and then
            // clear the flag.
            pause=true;
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }


}

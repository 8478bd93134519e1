// Stand-in for the TyrantDB game tracker (an analytics service that cannot be had here):
// it keeps what the game reports instead of sending it.
package com.xindong.tyrantdb;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class TyrantdbGameTracker {

    public enum TGTUserType { TGTTypeRegistered, TGTTypeAnonymous }

    public enum TGTUserSex { TGTSexUnknown, TGTSexFemale, TGTSexMale }

    public static String appId;
    public static String appName;
    public static String channel;
    public static Activity resumedActivity;
    public static String userId;
    public static TGTUserType userType;
    public static TGTUserSex userSex;
    public static int userBirth;
    public static String userUnion;
    public static int level;
    public static String server;
    public static final List<String> charges = new ArrayList<>();

    public static void init(Activity activity, String appid, String appname, String server) {
        appId = appid;
        appName = appname;
        channel = server;
    }

    public static void onResume(Activity activity) {
        resumedActivity = activity;
    }

    public static void onStop(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    public static void setUser(String userid, TGTUserType type, TGTUserSex sex, int birth, String union) {
        userId = userid;
        userType = type;
        userSex = sex;
        userBirth = birth;
        userUnion = union;
    }

    public static void setLevel(int lv) {
        level = lv;
    }

    public static void setServer(String sv) {
        server = sv;
    }

    public static void onChargeRequest(String orderid, String product, int amount, String currency, int coin, String payment) {
        charges.add("request " + orderid + " " + product + " " + amount + " " + currency + " " + coin + " " + payment);
    }

    public static void onChargeSuccess(String orderid) {
        charges.add("success " + orderid);
    }

    public static void onChargeFail(String orderid, String reason) {
        charges.add("fail " + orderid + " " + reason);
    }
}

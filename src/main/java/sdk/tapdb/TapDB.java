/*
 * Forwards game analytics events (lifecycle, user identity, level, server and payment steps) to
 * the static TyrantdbGameTracker API, keeping only the Activity passed to init. init must run
 * first so that onResume and onPause have an activity to hand on. The other methods call the
 * tracker directly, converting plain ints into the tracker's enum types where it needs them.
 */
package sdk.tapdb;

import android.app.Activity;
import android.content.Intent;

import com.xindong.tyrantdb.TyrantdbGameTracker;

public class TapDB {
	/**
	 * Set only by init, so it is null until init runs and onResume or onPause would pass null to
	 * the tracker.
	 */
	private Activity _activity;
	public void init(Activity activity, String appid, String appname, String server) {
		_activity = activity;
		TyrantdbGameTracker.init(activity, appid, appname, server);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
	}
	
	public void onResume(){
		TyrantdbGameTracker.onResume(_activity);
	}
	
	public void onPause(){
		// Pausing is reported to the tracker through its onStop call.
		TyrantdbGameTracker.onStop(_activity);
	}
	
	public void userLogin(String userid, int type, int sex, int birth, String union) {
	    // Registered is the default, so any type other than 0 (for example 2) stays
	    // TGTTypeRegistered, and only 0 becomes TGTTypeAnonymous.
	    TyrantdbGameTracker.TGTUserType _type = TyrantdbGameTracker.TGTUserType.TGTTypeRegistered;
        if (type == 0) {
            _type = TyrantdbGameTracker.TGTUserType.TGTTypeAnonymous;
        }
	    // Maps sex 0 to female and 1 to male; any other value, such as -1 or 2, stays unknown.
	    TyrantdbGameTracker.TGTUserSex _sex = TyrantdbGameTracker.TGTUserSex.TGTSexUnknown;
	    if (sex == 0) {
	        _sex = TyrantdbGameTracker.TGTUserSex.TGTSexFemale;
	    } else if (sex == 1) {
	        _sex = TyrantdbGameTracker.TGTUserSex.TGTSexMale;
	    }
	    TyrantdbGameTracker.setUser(userid, _type, _sex, birth, union);
	}
	
	public void onUserLevelChange(int level) {
	    TyrantdbGameTracker.setLevel(level);
	}
	
	public void onUserServerChange(String server) {
	    TyrantdbGameTracker.setServer(server);
	}
	
	public void onChargeRequest(String orderid, String product, int amount, String currency, int coin, String payment) {
	    TyrantdbGameTracker.onChargeRequest(orderid, product, amount, currency, coin, payment);
	}
	
	public void onChargeSuccess(String orderid) {
	    TyrantdbGameTracker.onChargeSuccess(orderid);
	}
	
	public void onChargeFail(String orderid, String reason) {
	    TyrantdbGameTracker.onChargeFail(orderid, reason);
	}
}

/*
 * Robolectric tests that call the TapDB wrapper and read back what reached the tracker from the
 * static fields of TyrantdbGameTracker. The first test follows one session from init through
 * resume, pause, level and server changes to the charge events. The second checks how userLogin
 * turns integer type and sex codes into the tracker's enums.
 */
package sdk.tapdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.xindong.tyrantdb.TyrantdbGameTracker;
import com.xindong.tyrantdb.TyrantdbGameTracker.TGTUserSex;
import com.xindong.tyrantdb.TyrantdbGameTracker.TGTUserType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TapDBTest {

    @Test
    public void gameCallsReachTheTracker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapDB tapDB = new TapDB();
        tapDB.init(activity, "app-1", "My Game", "google");
        assertEquals("app-1", TyrantdbGameTracker.appId);
        assertEquals("google", TyrantdbGameTracker.channel);

        // onResume takes no activity, so assertSame shows that TapDB keeps the activity given to
        // init. The tracker's onStop clears resumedActivity only for that same activity, so the
        // following null check confirms that onPause passes it on.
        tapDB.onResume();
        assertSame(activity, TyrantdbGameTracker.resumedActivity);
        tapDB.onPause();
        assertNull(TyrantdbGameTracker.resumedActivity);

        tapDB.onUserLevelChange(7);
        tapDB.onUserServerChange("s2");
        assertEquals(7, TyrantdbGameTracker.level);
        assertEquals("s2", TyrantdbGameTracker.server);

        // charges is a static list that keeps entries between tests, so it is emptied before the
        // three calls whose order is checked.
        TyrantdbGameTracker.charges.clear();
        // The request is recorded as its arguments joined by spaces, giving "request o1 gems 600
        // USD 60 gp".
        tapDB.onChargeRequest("o1", "gems", 600, "USD", 60, "gp");
        tapDB.onChargeSuccess("o1");
        tapDB.onChargeFail("o2", "cancelled");
        assertEquals(Arrays.asList("request o1 gems 600 USD 60 gp", "success o1", "fail o2 cancelled"),
                TyrantdbGameTracker.charges);
    }

    @Test
    public void userLoginMapsTypeAndSex() {
        // This TapDB gets no init, so userLogin must reach the tracker without one.
        TapDB tapDB = new TapDB();
        // Worked cases below: type 0 gives anonymous, while types 1 and 5 give registered; sex 0
        // gives female, 1 gives male and 2 gives unknown.
        tapDB.userLogin("u0", 0, 0, 1990, "guild");
        assertEquals("u0", TyrantdbGameTracker.userId);
        assertEquals(TGTUserType.TGTTypeAnonymous, TyrantdbGameTracker.userType);
        assertEquals(TGTUserSex.TGTSexFemale, TyrantdbGameTracker.userSex);
        assertEquals(1990, TyrantdbGameTracker.userBirth);
        assertEquals("guild", TyrantdbGameTracker.userUnion);

        tapDB.userLogin("u1", 1, 1, 0, "");
        assertEquals(TGTUserType.TGTTypeRegistered, TyrantdbGameTracker.userType);
        assertEquals(TGTUserSex.TGTSexMale, TyrantdbGameTracker.userSex);

        tapDB.userLogin("u2", 5, 2, 0, "");
        assertEquals(TGTUserType.TGTTypeRegistered, TyrantdbGameTracker.userType);
        assertEquals(TGTUserSex.TGTSexUnknown, TyrantdbGameTracker.userSex);
    }
}

package welvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.StandInServer;
import com.dorrato.dgncamera.home.HelpActivity;
import com.dorrato.dgncamera.home.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Page ads by strategy: page_enter, button_click and return_from_page on an AdPageActivity. */
@RunWith(RobolectricTestRunner.class)
public class PageAdsTest {
    static final String SLOTS = "[{slotKey:'i',adType:'interstitial',slotId:'887000003',slotName:'页面插屏'},"
            + "{slotKey:'x',adType:'interstitial',slotId:'887000005',slotName:'额外插屏'},{slotKey:'s',adType:'splash',slotId:'887000004',slotName:'页面开屏'}]";

    /**
     * extra is spliced in raw and must end with a comma. For example, strategy("button_click",
     * "buttonKey:'k',", "splash", "s") gives
     * {strategyId:'button_click',enabled:true,pageKey:'settings_activity',triggerType:'button_click',buttonKey:'k',adSequence:[{adType:'splash',slotKey:'s'}]}.
     */
    static String strategy(String trigger, String extra, String adType, String slot) {
        return "{strategyId:'" + trigger + "',enabled:true,pageKey:'settings_activity',triggerType:'" + trigger + "'," + extra
                + "adSequence:[{adType:'" + adType + "',slotKey:'" + slot + "'}]}";
    }

    static int adBoxes(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Subtracts the one child the page's own layout is taken to be; each ad shown adds another
        // child, so 0 means no ad is on screen.
        return content.getChildCount() - 1;
    }

    @Test
    public void pageEnterThenButtonClickShowAds() throws Exception {
        StandInServer.allowAds(RuntimeEnvironment.getApplication(), SLOTS, "[" + strategy("page_enter",
                "revenueExtraDisplayRules:[{adType:'interstitial',extraSlotKey:'x',tiers:[{revenueThreshold:0.005,extraDisplayCount:1}]}],",
                "interstitial", "i")
                + "," + strategy("button_click", "buttonKey:'settings_agreement',", "splash", "s") + "]");
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The stand-in eCPM (1000, revenue 0.01) reaches the 0.005 tier: one extra interstitial follows.
        assertTrue(StandInServer.waitFor(() -> page.adDispatcher.showCount == 2));
        // The stand-in interstitial closes after 5 s; then a tap on the agreement row runs the click strategy.
        assertTrue(StandInServer.waitFor(() -> adBoxes(page) == 0));
        // The tap goes to the activity's dispatchTouchEvent as a down then up pair at the button's
        // centre, not through performClick, so it passes through the activity's own touch
        // handling.
        View button = page.findViewById(R.id.settings_agreement);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // For example, a button at screen position (0,100) with size 200 by 50 gives x 100 and y
        // 125.
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(StandInServer.waitFor(() -> adBoxes(page) == 1));
    }

    @Test
    public void returnFromPageShowsSplash() throws Exception {
        StandInServer.allowAds(RuntimeEnvironment.getApplication(), SLOTS,
                "[" + strategy("return_from_page", "fromPageKey:'help_activity',rerunOnReturn:true,", "splash", "s") + "]");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Runs the main looper for a second; with only a return strategy set, entering the page
        // shows nothing.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, adBoxes(settings.get()));
        // Settings is paused, Help is opened and finished, and settings is resumed, giving the
        // return from help_activity that the strategy waits for.
        settings.pause();
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        help.get().finish();
        help.pause();
        settings.resume();
        assertTrue(StandInServer.waitFor(() -> adBoxes(settings.get()) == 1));
    }
}

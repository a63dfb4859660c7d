package welvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.StandInServer;
import com.dorrato.dgncamera.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Feed ads: the tools tab loads one feed ad into its container and reports its revenue once shown. */
@RunWith(RobolectricTestRunner.class)
public class FeedAdsTest {

    @Test
    public void toolsTabShowsFeedAd() throws Exception {
        // The second argument lists one feed slot and the third an empty strategy list; both are
        // set before HomeActivity starts.
        StandInServer.allowAds(RuntimeEnvironment.getApplication(),
                "[{slotKey:'feed',adType:'feed',slotId:'887000006',slotName:'信息流'}]", "[]");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_nav_1).performClick();
        FrameLayout container = home.findViewById(R.id.tools_feed_ad);
        assertTrue(StandInServer.waitFor(() -> container.getChildCount() == 1));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("AD", ((TextView) container.getChildAt(0)).getText().toString());
    }
}

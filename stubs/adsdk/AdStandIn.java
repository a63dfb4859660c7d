// Part of the ad SDK stand-ins (no SDK type): the plain view every loaded ad shows as, and the
// setting its eCPM comes from (system property "adstub.ecpm", in the SDK's units, default 1000).
package adsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class AdStandIn {
    /** The main looper's handler (made per call, so a test's fresh looper is always used). */
    public static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /** A solid box with the word "AD". */
    public static TextView box(Context context) {
        TextView view = new TextView(context);
        view.setText("AD");
        view.setTextSize(32);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.DKGRAY);
        return view;
    }

    public static String ecpm() {
        return System.getProperty("adstub.ecpm", "1000");
    }
}

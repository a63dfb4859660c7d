/*
 * Clickable span for the welcome screen's legal links. Mode 0 opens UserAgreementActivity, and any
 * other mode opens PrivacyActivity. While either page is resumed, ActivityTracker.resolveActivity
 * returns null, so no ad host is offered.
 */
package welvevan;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.PrivacyActivity;
import com.dorrato.dgncamera.activity.UserAgreementActivity;
import com.dorrato.dgncamera.activity.WelcomeActivity;

public final class PrivacyLinkSpan extends ClickableSpan {

    public final int mode;
    public final WelcomeActivity activity;

    public PrivacyLinkSpan(WelcomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                // Any Throwable from starting the page is logged, so a tap never crashes the
                // welcome screen.
                try {
                    Intent intent = new Intent(activity, UserAgreementActivity.class);
                    activity.startActivity(intent);
                } catch (Throwable t) {
                    Log.w("AppLog", "打开用户协议页面失败", t);
                }
                break;
            default:
                try {
                    Intent intent = new Intent(activity, PrivacyActivity.class);
                    activity.startActivity(intent);
                } catch (Throwable t) {
                    Log.w("AppLog", "打开隐私页面失败", t);
                }
                break;
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        switch (mode) {
            case 0:
                // super runs first to apply the default link style. The color and underline then
                // override it, identically in every mode.
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(activity, R.color.privacy_link_text));
                ds.setUnderlineText(true);
                break;
            default:
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(activity, R.color.privacy_link_text));
                ds.setUnderlineText(true);
                break;
        }
    }
}

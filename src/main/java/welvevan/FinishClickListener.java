/*
 * Click handler that finishes its activity: kind 0 treats it as a PrivacyActivity and any other
 * kind as a UserAgreementActivity, so the activity passed must match kind or the cast fails.
 */
package welvevan;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrato.dgncamera.activity.PrivacyActivity;
import com.dorrato.dgncamera.activity.UserAgreementActivity;

public final class FinishClickListener implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity activity;

    public FinishClickListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 0: ((PrivacyActivity) activity).finish(); break;
            default: ((UserAgreementActivity) activity).finish(); break;
        }
    }
}

package app.adapter;

import android.app.Activity;
import android.util.Log;

import app.risk.detect.RiskFlag;
import app.risk.detect.RiskReport;
import com.dorrato.dgncamera.activity.WelcomeActivity;
import welvevan.WelcomeFinishTask;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import listener.Cacheable;
import load.LoadResult;
import resource.DefaultResourceFactory;
import resource.EmptyResource;
import resource.Resource;
import resource.ResourceProvider;

/**
 * R8 merged several small holders into this class. Built with a resource factory, it is the base
 * provider that DraftStore's no-argument form wraps: a factory without sources has only the empty
 * resource to give. Built with a kind (6) it caches the ad risk report; built with the welcome
 * page it is the SDK-start callback of the welcome ads.
 */
public final class ResourceLoader implements ResourceProvider, Cacheable {
    public Object factory;
    /** Kind 6 (risk cache): the RiskReport of the last risk set, clean until one is flagged. */
    public Object value;
    /** Kind 6: the last risk set loaded. */
    public Object current;
    /** Welcome SDK-start callback: the welcome page and what runs once the SDK started. */
    public Activity activity;
    public Object onSuccess;

    public ResourceLoader(DefaultResourceFactory factory) {
        this.factory = factory;
    }

    public ResourceLoader(int kind) {
        this.current = Collections.emptySet();
        this.value = new RiskReport(null, null, false);
    }

    public ResourceLoader(Activity activity, Object onSuccess) {
        this.activity = activity;
        this.onSuccess = onSuccess;
    }

    /**
     * Kind 6: keeps the risk set; when it differs from the last one a new RiskReport (static risks
     * primary, network and debugging risks secondary, flagged when any) becomes the value.
     */
    public LoadResult<Set<RiskFlag>> load(Set<RiskFlag> risks) {
        boolean changed = !risks.equals(current);
        if (changed) {
            current = risks;
            EnumSet<RiskFlag> primary = EnumSet.noneOf(RiskFlag.class);
            EnumSet<RiskFlag> secondary = EnumSet.noneOf(RiskFlag.class);
            for (RiskFlag flag : risks) {
                if (flag == RiskFlag.EMULATOR_OR_CLOUD_PHONE || flag == RiskFlag.ROOT
                        || flag == RiskFlag.APP_CLONE_OR_VIRTUAL_CONTAINER) {
                    primary.add(flag);
                } else {
                    secondary.add(flag);
                }
            }
            value = new RiskReport(primary, secondary, !risks.isEmpty());
        }
        return new LoadResult<>(risks, changed, value);
    }

    /** Welcome SDK-start callback: started. */
    @Override
    public void success() {
        ((WelcomeActivity) activity).mainHandler.post(new WelcomeFinishTask(this, 0));
    }

    /** Welcome SDK-start callback: failed. */
    @Override
    public void onFailed(int code, String message) {
        Log.w("AppLog", "welcome sdk start fail: " + code + ", " + message);
        ((WelcomeActivity) activity).mainHandler.post(new WelcomeFinishTask(this, 1));
    }

    @Override
    public Resource get(boolean empty, boolean alternate) {
        return EmptyResource.INSTANCE;
    }
}

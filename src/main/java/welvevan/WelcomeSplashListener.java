/*
 * Plays one of two roles, chosen by the constructor used. Built with a WelcomeSplashAdListener, it
 * is the splash show callback: the first show before close reports the ad's revenue to
 * WelcomeActivity, and close posts an AdEventTask on the main thread. Built with a DiskCache and
 * an entry, abort and getFile edit that entry. Each method casts the generic fields to its own
 * role's types, so it must only be called on an instance built for that role.
 */
package welvevan;

import android.util.Log;

import adsdk.SplashInteractionListener;

import cache.CacheEntry;
import cache.DiskCache;

import com.byazt.va.tc;
import com.dorrato.dgncamera.activity.WelcomeActivity;

import java.io.File;
import java.io.IOException;

/**
 * Show callback of the welcome splash ad. The same class also serves as the editor
 * of a {@link DiskCache} entry; then the fields hold the cache, the entry and the
 * per-value written flags.
 */
public final class WelcomeSplashListener implements SplashInteractionListener {
    public final Object owner;
    public final Object adItem;
    public final Object plan;
    public boolean autoShow;

    public WelcomeSplashListener(DiskCache cache, CacheEntry entry) {
        this.owner = cache;
        this.adItem = entry;
        // A readable entry already has values and needs no written flags; a new entry gets one
        // flag per value.
        plan = entry.readable ? null : new boolean[cache.valueCount];
    }

    public WelcomeSplashListener(WelcomeSplashAdListener owner, AdItem adItem, AdWaterfall plan, boolean autoShow) {
        this.owner = owner;
        this.adItem = adItem;
        this.plan = plan;
        this.autoShow = autoShow;
    }

    @Override
    public void onClick() {
        Log.i("jdoe", "welcome splash click");
    }

    @Override
    public void onShow(tc mediationManager) {
        // compareAndSet lets only the first show through, so revenue is handled at most once even
        // if onShow repeats.
        if (!((WelcomeSplashAdListener) owner).closed && ((WelcomeSplashAdListener) owner).rendering.compareAndSet(false, true)) {
            Log.i("jdoe", "welcome splash show");
            WelcomeActivity welcomeActivity = ((WelcomeSplashAdListener) owner).welcomeActivity;
            WelcomeActivity.handleWelcomeRevenueForActivity(welcomeActivity, WelcomeActivity.readRevenueFromAd(welcomeActivity, mediationManager), (AdItem) this.adItem, (AdWaterfall) this.plan, this.autoShow);
        }
    }

    @Override
    public void onClose(int i) {
        Log.i("jdoe", "welcome splash close: " + i);
        WelcomeActivity.runOnMainForActivity(((WelcomeSplashAdListener) owner).welcomeActivity, new androidx.lifecycle.AdEventTask(this, 15));
    }

    public void abort() throws IOException {
        // Hands the edit back to the cache with success set to false.
        DiskCache.completeEdit((DiskCache) owner, this, false);
    }

    public File getFile() {
        File file;
        synchronized ((DiskCache) owner) {
            CacheEntry entry = (CacheEntry) this.adItem;
            // Only the entry's current editor may get its file; any other instance gets an
            // IllegalStateException.
            if (entry.currentEditor != this) {
                throw new IllegalStateException();
            }
            if (!entry.readable) {
                ((boolean[]) plan)[0] = true;
            }
            file = entry.dirtyFiles[0];
            // Creates the cache directory if it is missing, so the caller can write the dirty
            // file.
            if (!((DiskCache) owner).directory.exists()) {
                ((DiskCache) owner).directory.mkdirs();
            }
        }
        return file;
    }
}

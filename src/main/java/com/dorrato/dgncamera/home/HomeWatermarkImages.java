/*
 * Keeps decoded logo and signature bitmaps for the home watermark in memory across screen
 * recreation. Slot 0 is the logo and slot 1 the signature, each keyed by assetName. requestLoad
 * queues a WatermarkTask on a single-thread executor once per key, tracked in loading, and
 * bindViews shows whatever bitmap is already cached. reload, which the constructor also runs,
 * empties both sets and requests the paths stored in the "home_watermark" preferences.
 */
package com.dorrato.dgncamera.home;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dorrato.dgncamera.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import textutil.TextUtils2;

public final class HomeWatermarkImages extends AndroidViewModel {
    /** Load and import messages; an empty string means the step succeeded. */
    public final MutableLiveData<String> messages = new MutableLiveData<>();
    public final ConcurrentHashMap<String, Bitmap> bitmaps = new ConcurrentHashMap<>();
    public final ConcurrentHashMap.KeySetView<String, Boolean> loading = ConcurrentHashMap.newKeySet();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile int revision;
    public volatile boolean loaded;
    public volatile String lastKey = "";
    /** An import runs; importKind is its slot and importedId the new asset id, "" once applied. */
    public volatile boolean importing;
    public volatile int importKind;
    public volatile String importedId = "";

    public HomeWatermarkImages(@NonNull Application application) {
        super(application);
        reload();
    }

    /**
     * An empty path maps to a per-slot legacy key built with TextUtils2.concat; any other path is
     * its own key.
     */
    public static String assetName(int assetType, String path) {
        return path.isEmpty() ? TextUtils2.concat(assetType, "legacy_") : path;
    }

    public final void bindViews(View root, WatermarkSettings settings) {
        int[] types = {0, 1};
        for (int assetType : types) {
            requestLoad(assetType, settings.assetPaths[assetType]);
            ImageView view = root.findViewById(assetType == 0
                    ? R.id.home_watermark_logo : R.id.home_watermark_signature);
            Bitmap bitmap = bitmaps.get(assetName(assetType, settings.assetPaths[assetType]));
            view.setImageBitmap(bitmap);
            // A view stays hidden while its bitmap is not cached or its slot is switched off. A
            // later bindViews call shows it once it has loaded.
            view.setVisibility(settings.logoSignatureVisible[assetType] && bitmap != null
                    ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    public final void requestLoad(int assetType, String path) {
        // The path "-" skips loading, so nothing is requested for that slot.
        if ("-".equals(path)) return;
        String key = assetName(assetType, path);
        // add returns false for a key already requested, so repeated binds queue no duplicate
        // loads until reload clears the set.
        if (loading.add(key)) executor.execute(new WatermarkTask(this, path, assetType, key, 2));
    }

    public final void reload() {
        // Both are cleared first so that every path is requested again rather than skipped as
        // already loading.
        bitmaps.clear();
        loading.clear();
        WatermarkSettings settings = WatermarkSettings.load(
                getApplication().getSharedPreferences("home_watermark", Context.MODE_PRIVATE));
        int[] types = {0, 1};
        for (int assetType : types) requestLoad(assetType, settings.assetPaths[assetType]);
    }

    @Override
    public final void onCleared() {
        executor.shutdown();
    }

}

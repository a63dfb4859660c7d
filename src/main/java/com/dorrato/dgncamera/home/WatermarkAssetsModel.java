/*
 * Holds the asset list and the LiveData of AssetState that WatermarkAssetsActivity observes, and
 * runs the tasks it submits one at a time on a single background thread.
 */
package com.dorrato.dgncamera.home;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WatermarkAssetsModel extends AndroidViewModel {
    public final MutableLiveData state = new MutableLiveData();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile, so a write from any thread is visible to the check in runTask.
     */
    public volatile boolean busy;
    public ArrayList<WatermarkAsset> assets = new ArrayList();

    public WatermarkAssetsModel(Application application) {
        super(application);
    }

    public final void runTask(JsonIoAction2 jsonIoAction2, String str) {
        // A task submitted while another is running is dropped, not queued.
        if (this.busy) {
            return;
        }
        this.busy = true;
        // setValue must be called on the main thread, so runTask must be too; it publishes a busy
        // state holding the current assets before the work starts.
        this.state.setValue(new AssetState(this.assets, true, false, "正在处理素材…"));
        this.executor.execute(new DispatchRunnable(13, this, str, jsonIoAction2));
    }

    @Override
    public final void onCleared() {
        // Stops the executor once the ViewModel is cleared, so no new tasks run after the activity
        // is finished for good.
        this.executor.shutdown();
    }
}

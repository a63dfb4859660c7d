/*
 * Serves three roles through one class, chosen by constructor, and storage, maxSize and size mean
 * different things in each. As a cache it keeps an access-ordered LinkedHashMap whose total of
 * sizeOf values is capped by maxSize, evicting the least recently accessed entries. As a
 * dual-camera encode callback it keeps the controller, session id and front-first flag. When data
 * or an error arrives, a callback that no longer matches the controller's session does nothing.
 * The no-argument form holds a 256-slot array.
 */
package com.dorrato.dgncamera.home;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered size-bounded cache; also used as the encode callback of a dual-camera session.
 */
public class LruCache implements EncodeCallback {
    /**
     * The meaning depends on the constructor. Cache: map, capacity, total size. Callback: DualCameraController,
     * session id, front-first flag. Holder: 256-slot array.
     */
    public Object storage;
    public int maxSize;
    public int size;

    public LruCache(int maxSize) {
        // The true argument makes iteration order follow access, so the first entry in iteration
        // is the least recently accessed one.
        this.storage = new LinkedHashMap(100, 0.75f, true);
        this.size = 0;
        this.maxSize = maxSize;
    }

    @Override
    public void onData(byte[] payload, long timestampMillis) {
        int sessionId = maxSize;
        DualCameraController ui = (DualCameraController) storage;
        if (sessionId != ui.sessionId) return;
        HomeDualModel model = ui.dualModel;
        // A front-first value of 1 means true. Any other value means false.
        boolean frontFirst = size == 1;
        CacheCallbackRunnable onSaved = new CacheCallbackRunnable(this, sessionId, 0);
        CacheCallbackRunnable onFailed = new CacheCallbackRunnable(this, sessionId, 1);
        // The model is marked busy before the save is queued. The two callbacks share this session
        // id, so a save finishing after the session changed is ignored.
        model.busy = true;
        model.executor.execute(new DualSaveTask(model, frontFirst, payload, timestampMillis, onSaved, onFailed));
    }

    public int sizeOf(Object value) {
        return 1;
    }

    public void entryRemoved(Object key, Object oldValue) {
    }

    public Object put2(Object key, Object value) {
        int safeMax;
        Object previous;
        // A value whose size alone reaches maxSize is never stored. entryRemoved is reported and
        // null is returned, and an older value under the same key stays in the map. With the
        // default sizeOf of 1 and maxSize 1, every put is rejected.
        if (sizeOf(value) >= (safeMax = this.maxSize)) {
            this.entryRemoved(key, value);
            return null;
        }
        previous = ((LinkedHashMap) this.storage).put(key, value);
        if (value != null) {
            // The running total adds the new value and subtracts any value it replaced, so
            // overwriting a key does not count twice.
            this.size += this.sizeOf(value);
        }
        if (previous != null) {
            this.size -= this.sizeOf(previous);
        }
        this.trimToSize(safeMax);
        return previous;
    }

    public void trimToSize(int maxSize) {
        LinkedHashMap map = (LinkedHashMap) this.storage;
        while (this.size > maxSize) {
            // Eviction always takes the head of the access-ordered map, the least recently
            // accessed entry, and repeats until the total fits.
            Map.Entry toEvict = (Map.Entry) map.entrySet().iterator().next();
            Object value = toEvict.getValue();
            this.size -= this.sizeOf(value);
            Object key = toEvict.getKey();
            map.remove(key);
            this.entryRemoved(key, value);
        }
    }

    @Override
    public void onError(String message) {
        int sessionId = maxSize;
        DualCameraController ui = (DualCameraController) storage;
        if (sessionId != ui.sessionId) return;
        // On an encode error the capture is cancelled and the combine step is finished with the
        // message before capture restarts. The controls are refreshed last, after the saving flag
        // is already cleared.
        ui.savingPhoto = false;
        ui.cancelCapture();
        ui.dualModel.finishCombine(message);
        ui.startCapture();
        ui.refreshControls();
    }

    // Holder table with 256 slots.
    public LruCache() {
        this.storage = new LruCache[256];
        this.maxSize = 0;
        this.size = 0;
    }

    // Encode callback bound to a dual-camera session.
    public LruCache(DualCameraController ui, int sessionId, int frontFirst) {
        this.storage = ui;
        this.maxSize = sessionId;
        this.size = frontFirst;
    }

    public LruCache(int first, int second) {
    }
}

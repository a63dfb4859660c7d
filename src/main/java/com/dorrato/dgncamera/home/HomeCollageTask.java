/*
 * JsonIoCallback that runs one HomeCollageModel draft operation chosen by mode, letting
 * IOException and JSONException propagate to whoever invokes it.
 */
package com.dorrato.dgncamera.home;

import java.io.IOException;

import org.json.JSONException;

public final class HomeCollageTask implements JsonIoCallback {
    public final int mode;
    public final HomeCollageModel model;

    public HomeCollageTask(HomeCollageModel model, int mode) {
        this.mode = mode;
        this.model = model;
    }

    @Override
    public final void run() throws IOException, JSONException {
        // Mode 0 saves the draft, 1 clears the export and then saves, 2 creates a draft, and any
        // other mode renders a collage grid with 900 passed as its size argument and posts the
        // result to draftsLive.
        switch (mode) {
            case 1:
                HomeCollageModel _this = model;
                _this.clearExport();
                _this.saveDraft();
                break;
            case 2:
                model.createDraft();
                break;
            default:
                HomeCollageModel _this2 = model;
                _this2.draftsLive.postValue(BitmapUtils.renderCollageGrid(new CollageParams(_this2, ""), 900));
                break;
            case 0:
                model.saveDraft();
                break;
        }
    }
}

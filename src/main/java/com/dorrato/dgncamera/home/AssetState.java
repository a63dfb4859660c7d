package com.dorrato.dgncamera.home;

import java.util.ArrayList;

/** 中文：素材库页面状态。 English: What the logo and signature library shows. */
public final class AssetState {
    public final ArrayList assets;
    public final boolean busy;
    public final boolean failed;
    public final String message;

    public AssetState(ArrayList assets, boolean busy, boolean failed, String message) { this.assets = assets; this.busy = busy; this.failed = failed; this.message = message; }
}

/*
 * Observes LiveData, casts each new value and passes it with the activity to one of five static
 * GifMakerActivity callbacks chosen by kind. The kind must match the observed value's type, or the
 * cast fails on the first change. Any kind other than 0 through 3 expects a Boolean.
 */
package com.dorrato.dgncamera.home;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

public final class GifMakerObserver implements Observer {
  public final int kind;
  public final GifMakerActivity activity;

  public GifMakerObserver(GifMakerActivity activity, int i) {
    this.kind = i;
    this.activity = activity;
  }

  @Override
  public final void onChanged(Object object) {
    switch (this.kind) {
      case 0:
        GifMakerActivity.onStateChanged(this.activity, (GifMakerState) object);
        return;
      case 1:
        GifMakerActivity.onListChanged(this.activity, (ArrayList) object);
        return;
      case 2:
        GifMakerActivity.onEntryChanged(this.activity, (FileEntry) object);
        return;
      case 3:
        GifMakerActivity.onFrameChanged(this.activity, (MediaItemRecord) object);
        return;
      default:
        GifMakerActivity.onFlagChanged(this.activity, (Boolean) object);
    }
  }
}

/*
 * Routes an activity result to one of three static handlers on AlbumCollageActivity, chosen by
 * mode: 0 expects a List of picked photos, 1 a single Uri that replaces a photo, and any other
 * mode a Boolean permission grant.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import java.util.List;

public final class AlbumResultCallback implements ActivityResultCallback {
   public final int mode; public final AlbumCollageActivity activity;
   public AlbumResultCallback(AlbumCollageActivity viewModel, int slot) {mode = slot; activity = viewModel;}
   @Override public void onActivityResult(Object result) {
      if (mode == 0) AlbumCollageActivity.onPhotosPicked(activity, (List) result);
      else if (mode == 1) AlbumCollageActivity.onPhotoReplaced(activity, (Uri) result);

      else AlbumCollageActivity.onStoragePermissionResult(activity, (Boolean) result);

   }
}

/*
 * Dialog button listener whose owner type depends on mode. With mode 0 the owner is a HomeActivity
 * that is asked to request storage permission; otherwise the owner is an ImageView, passed with
 * the click to HomeActivity.onReturnCaptureClicked.
 */
package com.dorrato.dgncamera.home;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ImageView;

public final class HomeDialogClickListener implements DialogInterface.OnClickListener {
   public final int mode; public final KeyEvent.Callback owner;
   public HomeDialogClickListener(KeyEvent.Callback activity, int flag) {mode = flag; owner = activity;}

   @Override public void onClick(DialogInterface dialog, int which) {
      if (mode == 0) ((HomeActivity) owner).requestStoragePermission(dialog, which);
      else HomeActivity.onReturnCaptureClicked((ImageView) owner, dialog, which);
   }
}

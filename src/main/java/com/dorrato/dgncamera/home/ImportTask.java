/*
 * Background action that imports or replaces a picture, with the work chosen by mode. Modes 0 and
 * 1 replace item slot of an album-collage or GIF session with a Uri. Mode 2 copies a Uri into a
 * HomeCollageModel draft as a re-encoded JPEG, and any other mode imports a watermark asset. run
 * passes IOException and JSONException on to its caller. onAddExtra is a separate callback that
 * forwards the owner, the key as a String, slot and extra to a static method on the owner's type.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;

import com.sigmob.sdk.base.common.ad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;

public final class ImportTask implements JsonIoAction, ThrowingTask, JsonIoCallback, JsonIoAction2, ad.a_2 {
    /**
     * uri is typed Comparable so it can hold either a Uri for run or a String key for onAddExtra.
     */
    public final int mode, slot; public final Object model; public final Comparable uri;

    public ImportTask(AndroidViewModel m, int index, Uri action, int position) {
       model = m; slot = index; uri = action; mode = position;
    }

    public ImportTask(Object owner, Comparable key, int index, int position) {
       mode = position; model = owner; uri = key; slot = index;
    }

    @Override public void onAddExtra(Object extra) {com.sigmob.sdk.manager.b_2.e((com.sigmob.sdk.manager.b_2) model, (String) uri, slot, extra);}
     @Override public void run() throws IOException, JSONException {
          switch (mode) {
                case 0:
                      AlbumCollageModel album = (AlbumCollageModel) model;
                      album.session.replaceItem((Uri) uri, slot);
                      break;
                case 1:
                      GifMakerModel gif = (GifMakerModel) model;
                       gif.session.replaceItem((Uri) uri, slot);
                       break;

                case 2: {
                    HomeCollageModel m = (HomeCollageModel) model;
                    Uri source = (Uri) uri; int index = slot;
                    // The final file gets a random UUID name; the copy is staged in import.tmp,
                    // which the finally block deletes whatever the outcome.
                    File file = new File(m.draftDir, UUID.randomUUID() + ".jpg");
                    File temp = new File(m.draftDir, "import.tmp");
                    try {
                        // 先复制到临时文件，超过 80MB 时中止导入。
                        try (InputStream in = m.getApplication().getContentResolver().openInputStream(source);
                             FileOutputStream out = new FileOutputStream(temp)) {
                            // openInputStream can return null, and that case is treated as a
                            // failed import.
                            if (in == null) throw new IOException("No source");
                            byte[] buffer = new byte[65536];
                            long total = 0L;
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                total += read;
                                // The limit 83886080 is 80 × 1024 × 1024 bytes, and it is checked
                                // before each write, so the temp file stops growing as soon as the
                                // limit is crossed.
                                if (total > 83886080L) throw new IOException("Photo too large");
                                out.write(buffer, 0, read);
                            }
                        }
                        // The stored photo is this decoded bitmap re-encoded as JPEG at quality
                        // 95, not the original bytes.
                        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(temp, 2400);
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) throw new IOException("Cannot encode");
                            // sync forces the JPEG to disk before setPhoto registers the photo.
                            out.getFD().sync();
                        } finally {
                            // The bitmap is recycled even when compress fails or the write throws.
                            bitmap.recycle();
                        }
                        m.setPhoto(new CollagePhoto(file, System.currentTimeMillis(), "", 0.5F, 0.5F), index);
                    } catch (Exception | OutOfMemoryError e) {
                        // On any failure, including OutOfMemoryError, the partly written JPEG is
                        // deleted and the error is rethrown to the caller.
                        file.delete();
                        throw e;
                    } finally {
                        temp.delete();
                    }
                    break;
                }

                default: WatermarkAssetsModel s = (WatermarkAssetsModel) model;
                    WatermarkImageUtils.importAssetFromUri(s.getApplication(), (Uri) uri, slot);
              }
    }
}

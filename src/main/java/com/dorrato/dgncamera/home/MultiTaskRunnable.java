/*
 * Runs one of several deferred tasks on up to four captured arguments, whose types depend on kind.
 * Kind 0 fits a photo into a preview using two seek bars. Kind 1 runs a collage mutation and
 * reports the outcome. Kinds 2 and 3 forward to image-editor quality handlers. Kind 4 applies a
 * finished export to the editor model. Kind 5 delivers a decoded preview bitmap. Kinds 6, 7 and
 * the default forward their arguments to ad-library static methods. Each branch casts its fields,
 * so the construction arguments must match the kind.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sigmob.windad.rewardVideo.WindRewardInfo;
import com.sigmob.windad.rewardVideo.WindRewardVideoAd;

/**
 * Runs one of several deferred tasks, selected by {@code kind}, on up to four captured arguments.
 */
public final class MultiTaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    /**
     * The declaration order of third and fourth differs from the constructors' parameter order.
     * The generic constructor stores its third and fourth arguments by name, so the mapping holds.
     */
    public final Object fourth;
    public final Object third;

    public MultiTaskRunnable(ImageEditorActivity activity, RadioGroup group, RadioButton button, SeekBar bar) {
        this.kind = 3;
        this.first = activity;
        this.second = group;
        // This constructor puts the button in fourth and the bar in third, which is the order case
        // 3 reads them back in.
        this.fourth = button;
        this.third = bar;
    }

    public MultiTaskRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Bitmap[] photos = (Bitmap[]) this.first;
                ImageView previewView = (ImageView) this.second;
                SeekBar topBar = (SeekBar) this.third;
                SeekBar bottomBar = (SeekBar) this.fourth;
                // Nothing happens until a photo exists and the preview has been laid out, because
                // a width of 0 means no layout yet.
                if (photos[0] == null || previewView.getWidth() == 0) return;
                // Seek bar progress is passed as a fraction, for example 25 becomes 0.25.
                float[] bounds = WatermarkImageUtils.computeImageRect(photos[0].getWidth(), photos[0].getHeight(), 0f, 0f, previewView.getWidth(), true, topBar.getProgress() / 100f, bottomBar.getProgress() / 100f);
                Matrix matrix = new Matrix();
                float scaleWidth = (bounds[2] - bounds[0]) / photos[0].getWidth();
                float scaleHeight = (bounds[3] - bounds[1]) / photos[0].getHeight();
                matrix.setScale(scaleWidth, scaleHeight);
                // The translate is applied after the scale, so the offset stays in view pixels.
                // For example, bounds 0,100,1080,910 on a 4000x3000 photo scale both axes by 0.27,
                // then shift down 100 px.
                matrix.postTranslate(bounds[0], bounds[1]);
                previewView.setImageMatrix(matrix);
                return;
            }
            case 1: {
                HomeCollageModel model = (HomeCollageModel) this.first;
                String successMessage = (String) this.second;
                JsonIoCallback mutation = (JsonIoCallback) this.third;
                String errorMessage = (String) this.fourth;
                // Every path clears busy, posts a message, and reloads drafts only while the model
                // is still running.
                try {
                    mutation.run();
                } catch (Exception | OutOfMemoryError e) {
                    model.busy = false;
                    model.postStatus(errorMessage);
                    if (!model.running) return;
                    model.loadDrafts();
                    return;
                } catch (Throwable th) {
                    model.busy = false;
                    model.postStatus(successMessage);
                    if (model.running) {
                        model.loadDrafts();
                    }
                    throw th;
                }
                model.busy = false;
                model.postStatus(successMessage);
                if (!model.running) return;
                model.loadDrafts();
                return;
            }
            case 2:
                ImageEditorActivity.updateQualityLabel((RadioGroup) this.first, (RadioButton) this.second, (SeekBar) this.third, (TextView) this.fourth);
                return;
            case 3:
                // The static handler takes the button before the bar, which is the reverse of how
                // the fields are declared.
                ImageEditorActivity.onSaveOptionsConfirmed((ImageEditorActivity) this.first, (RadioGroup) this.second, (RadioButton) this.fourth, (SeekBar) this.third);
                return;
            case 4: {
                ImageEditorModel model = (ImageEditorModel) this.first;
                EditHistory history = (EditHistory) this.second;
                StoredImage saved = (StoredImage) this.third;
                String message = (String) this.fourth;
                // A released model ignores the late result. A null history keeps the model's
                // current one instead of clearing it.
                if (model.released) return;
                if (history != null) {
                    model.history = history;
                }
                model.renderTask = saved;
                model.exiting = false;
                // The message is posted with the tag "export_saved" after the saved image is
                // recorded and the exiting flag is cleared.
                model.postMessage(message, "export_saved");
                return;
            }
            case 5: {
                HomeGridAdapter adapter = (HomeGridAdapter) this.first;
                ImageView previewView = (ImageView) this.second;
                String sessionToken = (String) this.third;
                Bitmap decoded = (Bitmap) this.fourth;
                // Drop the bitmap if the dialog is gone or the view was rebound meanwhile.
                if (((ImagePreviewDialog) adapter.source).dismissed || previewView.getTag() != sessionToken) {
                    decoded.recycle();
                    return;
                }
                previewView.setImageBitmap(decoded);
                return;
            }
            case 6: {
                com.sigmob.sdk.base.network.e_2 network = (com.sigmob.sdk.base.network.e_2) this.first;
                String pluginName = (String) this.second;
                String configJson = (String) this.third;
                com.sigmob.sdk.base.network.e_2.a_2 callback = (com.sigmob.sdk.base.network.e_2.a_2) this.fourth;
                // Passes the four captured arguments unchanged to a static method on the network
                // class.
                com.sigmob.sdk.base.network.e_2.h(network, pluginName, configJson, callback);
                return;
            }
            case 7: {
                com.sigmob.sdk.base.network.e_2 network = (com.sigmob.sdk.base.network.e_2) this.first;
                String pluginName = (String) this.second;
                String configJson = (String) this.third;
                com.sigmob.sdk.base.network.e_2.b_2 callback = (com.sigmob.sdk.base.network.e_2.b_2) this.fourth;
                com.sigmob.sdk.base.network.e_2.e(network, pluginName, configJson, callback);
                return;
            }
            default: {
                WindRewardVideoAd rewardAd = (WindRewardVideoAd) this.first;
                WindRewardInfo rewardInfo = (WindRewardInfo) this.second;
                com.sigmob.sdk.videoAd.l_2 rewardCallback = (com.sigmob.sdk.videoAd.l_2) this.third;
                // The static call takes the captured arguments in a different order from the
                // fields: callback, reward info, ad, then the string.
                WindRewardVideoAd.i(rewardCallback, rewardInfo, rewardAd, (String) this.fourth);
                return;
            }
        }
    }
}

/*
 * Packs many deferred home-tool callbacks into one Runnable. kind picks the branch, owner is cast
 * to the activity, model, panel or page that branch expects, and payload is cast to its argument.
 * Many model branches publish to LiveData only while the model's released or cleared flag is
 * false, so results that arrive after teardown are dropped. Kinds 10, 11, 21 and 25 run code that
 * can throw and report the outcome as a message. Kind 11 reposts itself as kind 9, and kind 26
 * builds kind 27 actions for a draft dialog.
 */
package com.dorrato.dgncamera.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.editor.draft.DraftStore;

/** Runs a deferred callback of the home tools, selected by kind. */
public final class AlbumCollageResultAction implements Runnable {
    /**
     * Selects the branch in run. The runtime types of owner and payload must match that branch, or
     * run fails with ClassCastException.
     */
    public final int kind;
    /**
     * Receiver of the callback. Its type depends on kind, for example AlbumCollageModel for kinds
     * 3 to 5.
     */
    public final Object owner;
    /**
     * Argument of the callback. Its type also depends on kind, for example a String[] pair for
     * kind 9.
     */
    public final Object payload;

    /**
     * Stores the values without checking them, so a mismatch between kind and types shows up only
     * when run executes.
     */
    public AlbumCollageResultAction(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Each case returns at once, so no kind falls through into the next.
        switch (kind) {
            // Kinds 0 to 2 call static AlbumCollageActivity methods and pass the activity
            // explicitly.
            case 0: AlbumCollageActivity.onEditTextReady((AlbumCollageActivity) owner, (EditText) payload); return;
            case 1: AlbumCollageActivity.onCollageResult((AlbumCollageActivity) owner, (StoredImage) payload); return;
            case 2: AlbumCollageActivity.onItemsLoaded((AlbumCollageActivity) owner, (ArrayList) payload); return;
            case 3: {
                AlbumCollageModel model = (AlbumCollageModel) owner;
                ArrayList items = (ArrayList) payload;
                // The released flag is read when run executes, not when the action is built, so a
                // model released in between drops the items.
                if (!model.released) model.history.setValue(items);
                return;
            }
            case 4: {
                AlbumCollageModel model = (AlbumCollageModel) owner;
                StoredImage result = (StoredImage) payload;
                if (!model.released) model.exported.setValue(result);
                return;
            }
            case 5: {
                AlbumCollageModel model = (AlbumCollageModel) owner;
                AlbumEvent state = (AlbumEvent) payload;
                if (!model.released) model.events.setValue(state);
                return;
            }
            // Kind 6 passes the JSON array to the activity's own handler.
            case 6: ((BatchWatermarkActivity) owner).onShowSuccessfulClick((JSONArray) payload); return;
            case 7: {
                BatchWatermarkModel model = (BatchWatermarkModel) owner;
                DraftInfo state = (DraftInfo) payload;
                // BatchWatermarkModel marks teardown with cleared, where the other models use
                // released.
                if (!model.cleared) model.taskState.setValue(state);
                return;
            }
            case 8: {
                BatchWatermarkModel model = (BatchWatermarkModel) owner;
                ArrayList items = (ArrayList) payload;
                if (!model.cleared) model.stateChanged.setValue(items);
                return;
            }
            case 9: {
                BatchWatermarkModel model = (BatchWatermarkModel) owner;
                String[] result = (String[]) payload;
                if (!model.cleared) model.logoResult.setValue(result);
                return;
            }
            case 10: {
                BatchWatermarkModel model = (BatchWatermarkModel) owner;
                String draft = (String) payload;
                String message;
                try {
                    // The third argument is 0 here. Kind 21 passes 1 and maps errors with
                    // compressionErrorMessage instead.
                    model.task = new BatchTask(model.getApplication(), draft, 0);
                    // An empty message marks success. postStatus is called on both paths.
                    message = "";
                } catch (Exception e) {
                    // task is set to null on failure, so a task from an earlier attempt is not
                    // left in place.
                    model.task = null;
                    message = BatchTask.watermarkErrorMessage(e);
                }
                // Busy is cleared whether the task was built or not.
                model.busy = false;
                model.postStatus(message);
                return;
            }
            case 11: {
                BatchWatermarkModel model = (BatchWatermarkModel) owner;
                Uri uri = (Uri) payload;
                // imported starts empty, so a failed import still produces a two-element array,
                // for example {"", message}.
                String imported = "";
                String message;
                try {
                    imported = WatermarkImageUtils.importAssetFromUri(model.getApplication(), uri, 0);
                    message = "";
                } catch (Exception | OutOfMemoryError e) {
                    message = BatchTask.watermarkErrorMessage(e);
                }
                model.busy = false;
                // Index 0 holds the imported value and index 1 holds the message, which is empty
                // on success. Kind 9 publishes this array unchanged.
                String[] result = {imported, message};
                // Kind 9 calls LiveData.setValue, which must run on the main thread, so the pair
                // is posted through handler instead of being set here.
                model.handler.post(new AlbumCollageResultAction(9, model, result));
                return;
            }
            // Kind 12 passes the item list to GifMakerActivity.sortImages.
            case 12: GifMakerActivity.sortImages((GifMakerActivity) owner, (ArrayList) payload); return;
            case 13: {
                GifMakerModel model = (GifMakerModel) owner;
                GifMakerState state = (GifMakerState) payload;
                if (!model.released) model.stateLiveData.setValue(state);
                return;
            }
            case 14: {
                GifMakerModel model = (GifMakerModel) owner;
                MediaItemRecord result = (MediaItemRecord) payload;
                if (!model.released) model.resultLiveData.setValue(result);
                return;
            }
            case 15: {
                GifMakerModel model = (GifMakerModel) owner;
                ArrayList items = (ArrayList) payload;
                if (!model.released) model.itemsLiveData.setValue(items);
                return;
            }
            case 16: ((HomeActivity) owner).onWatermarkEditorApplied((WatermarkSettings) payload); return;
            case 17: {
                HomeDualModel model = (HomeDualModel) owner;
                DualResultRunnable result = (DualResultRunnable) payload;
                // busy and the completion status are set before notifyChanged, so observers see
                // the finished state before result runs.
                model.busy = false;
                model.status = "合成完成，点击预览并保存到相册";
                model.notifyChanged();
                result.run();
                return;
            }
            case 18: {
                HomeDualModel model = (HomeDualModel) owner;
                Runnable cleanup = (Runnable) payload;
                // The payload runs first. finishCombine then receives the save-failure message.
                cleanup.run();
                model.finishCombine("原图保存失败，请检查剩余空间后重拍");
                return;
            }
            case 19: ImageCompressionActivity.onDraftCreated((ImageCompressionActivity) owner, (JSONArray) payload); return;
            case 20: {
                ImageCompressionModel model = (ImageCompressionModel) owner;
                ParsedTemplate state = (ParsedTemplate) payload;
                if (!model.released) model.taskResult.setValue(state);
                return;
            }
            case 21: {
                ImageCompressionModel model = (ImageCompressionModel) owner;
                String draft = (String) payload;
                String message;
                try {
                    // Same flow as kind 10, but with 1 as the last argument, the compression error
                    // mapping and postResult.
                    model.task = new BatchTask(model.getApplication(), draft, 1);
                    message = "";
                } catch (Exception e) {
                    model.task = null;
                    message = BatchTask.compressionErrorMessage(e);
                }
                model.busy = false;
                model.postResult(message);
                return;
            }
            case 22: {
                ImageCompressionModel model = (ImageCompressionModel) owner;
                ArrayList items = (ArrayList) payload;
                if (!model.released) model.messageResult.setValue(items);
                return;
            }
            case 23: {
                EditorToolPanel panel = (EditorToolPanel) owner;
                AnnotationLayer layer = (AnnotationLayer) payload;
                // Selects the delivered layer by its id in the panel's preview.
                panel.preview.selectLayer(layer.id);
                return;
            }
            case 24: {
                ImageEditorModel model = (ImageEditorModel) owner;
                ArrayList bitmaps = (ArrayList) payload;
                // Only released is checked here. Once the model is released, every element of the
                // list must be a Bitmap.
                if (model.released) {
                    // The model is gone, so the delivered bitmaps are freed instead of published.
                    int size = bitmaps.size();
                    int i = 0;
                    while (i < size) {
                        Object item = bitmaps.get(i);
                        i++;
                        ((Bitmap) item).recycle();
                    }
                } else {
                    model.bitmapsLiveData.setValue(bitmaps);
                }
                return;
            }
            case 25: {
                ImageEditorModel model = (ImageEditorModel) owner;
                // state is written to the work file of the model's source.
                JSONObject state = (JSONObject) payload;
                try {
                    // Success posts nothing. A write failure is posted through mainHandler as
                    // EditorTask kind 1.
                    DraftStore.writeJson(model.source.workFile(), state);
                } catch (Exception e) {
                    String message = ImageEditorModel.errorMessage(e);
                    model.mainHandler.post(new EditorTask(model, message, 1));
                }
                return;
            }
            case 26: {
                ImageToolsPage page = (ImageToolsPage) owner;
                ArrayList drafts = (ArrayList) payload;
                Activity activity = page.activity;
                // Nothing is shown once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (drafts.isEmpty()) {
                        Toast.makeText(activity, "暂无图片编辑草稿", Toast.LENGTH_SHORT).show();
                    } else {
                        int count = drafts.size();
                        String[] names = new String[count];
                        // Each draft entry is a String array. Index 0 is the draft passed on to
                        // kind 27, and index 1 is the label shown in the dialog.
                        for (int i = 0; i < count; i++) names[i] = ((String[]) drafts.get(i))[1];
                        // labels and actions get one extra slot for the cancel entry, and
                        // actions[count] stays null. For example, 2 drafts give 3 labels and the
                        // actions {kind 27, kind 27, null}.
                        String[] labels = new String[count + 1];
                        Runnable[] actions = new Runnable[count + 1];
                        for (int i = 0; i < count; i++) {
                            String draft = ((String[]) drafts.get(i))[0];
                            labels[i] = names[i];
                            actions[i] = new AlbumCollageResultAction(27, page, draft);
                        }
                        labels[count] = "取消";
                        WatermarkImageUtils.showEditorDialog(activity, "图片编辑草稿", "选择草稿继续编辑", null, labels, actions);
                    }
                }
                return;
            }
            case 27: {
                ImageToolsPage page = (ImageToolsPage) owner;
                String draft = (String) payload;
                Context context = page.activity;
                // Opens ImageEditorActivity with the chosen draft under the extra "draft".
                context.startActivity(new Intent(context, ImageEditorActivity.class).putExtra("draft", draft));
                return;
            }
            // Kind 28 hands the exception to ToolDraftsActivity.showRestoreError.
            case 28: ToolDraftsActivity.showRestoreError((ToolDraftsActivity) owner, (Exception) payload); return;
            // Every kind not listed above, including negative values, lands here and casts owner
            // to ToolDraftsActivity.
            default: ToolDraftsActivity.postRunnable((ToolDraftsActivity) owner, (Runnable) payload); return;
        }
    }
}

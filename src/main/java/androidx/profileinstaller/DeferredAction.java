/*
 * Runs one of several kinds of deferred work, chosen by the kind code, against a target whose type
 * depends on that code, with one int and one object argument. Most int arguments are generation or
 * request tokens: kinds that apply a result compare the token with the target's current counter
 * and drop stale results, recycling their bitmaps where there are any. Some kinds chain. Kind 2
 * builds a collage preview and posts kind 1 through the model's main handler, and kind 14 decodes
 * frames and posts kind 15 or a failure step through the activity. The replace and import kinds
 * (3, 4 and 6) clear the owner's busy or importing flag and publish a message after success or
 * after any caught failure.
 */
package androidx.profileinstaller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dorrato.dgncamera.home.AlbumCollageModel;
import com.dorrato.dgncamera.home.AlbumCollageResult;
import com.dorrato.dgncamera.home.BatchWatermarkModel;
import com.dorrato.dgncamera.home.BatchTask;
import com.dorrato.dgncamera.home.BitmapPair;
import com.dorrato.dgncamera.home.CollageConfig;
import com.dorrato.dgncamera.home.BitmapUtils;
import com.dorrato.dgncamera.home.CollageItem;
import com.dorrato.dgncamera.home.DraftFiles;
import com.dorrato.dgncamera.home.TextListHolder;
import com.dorrato.dgncamera.home.EditHistory;
import com.dorrato.dgncamera.home.EditorToolPanel;
import com.dorrato.dgncamera.home.HomeWatermarkImages;
import com.dorrato.dgncamera.home.ImageCompressionModel;
import com.dorrato.dgncamera.home.ImageEditorModel;
import com.dorrato.dgncamera.home.WorkDetailHolder;
import com.dorrato.dgncamera.home.SelectionState;
import com.dorrato.dgncamera.home.ToolDraftsActivity;
import com.dorrato.dgncamera.home.ToolPhotoPickerActivity;
import com.dorrato.dgncamera.home.WatermarkImageUtils;
import com.dorrato.dgncamera.home.WatermarkPresetsActivity;
import com.dorrato.dgncamera.home.WorkDetailActivity;
import com.dorrato.dgncamera.home.WorkItem;
import com.dorrato.dgncamera.home.WorkHistory;
import com.dorrato.dgncamera.home.WorksPanel;

import welvevan.FeedAdCallback;
import welvevan.FeedRenderer;

import anim.FrameAnimator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

// Runnable that performs one of several deferred actions, selected by kind.
public final class DeferredAction implements Runnable {
    /**
     * Selects the branch in run. Codes 0 to 18 have their own branches, and any other value falls
     * to the default branch, which treats target as a FeedRenderer.
     */
    public final int kind;
    /**
     * The receiver of the action. run casts it to the type its kind expects, so a kind paired with
     * the wrong target ends in a ClassCastException.
     */
    public final Object target;
    /**
     * For most kinds this is a generation or request token that is compared against the target's
     * current counter. Elsewhere it is an orientation, tool code, mode index, list index or error
     * code.
     */
    public final int intArg;
    /**
     * The payload, cast per kind: a result holder, Uri, bitmap list, frame bytes, message text or
     * a list of URI strings.
     */
    public final Object objArg;

    /**
     * The int comes before the object here. The other constructor takes the object first, and both
     * store the same four fields.
     */
    public DeferredAction(Object target, int intArg, Object objArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.intArg = intArg;
        this.objArg = objArg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // DeviceProfileWriter's result step: the code and data go to the writer's diagnostics
                // callback, which the library keeps private.
                try {
                    // Reads the field from the target writer by reflection. Any lookup or access
                    // failure is rethrown as an unchecked exception, so it is not silently lost.
                    java.lang.reflect.Field diagnostics = DeviceProfileWriter.class.getDeclaredField("mDiagnostics");
                    diagnostics.setAccessible(true);
                    ((ProfileInstaller.DiagnosticsCallback) diagnostics.get(target)).onResultReceived(intArg, objArg);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            case 1: {
                AlbumCollageModel model = (AlbumCollageModel) target;
                int requestId = this.intArg;
                AlbumCollageResult result = (AlbumCollageResult) this.objArg;
                // A result is stale if the model was cleared or a newer request bumped
                // renderGeneration. Nobody will display it, so its bitmaps are recycled here.
                if (model.released || requestId != model.renderGeneration.get()) {
                    // Stale result: release its bitmaps
                    Bitmap fullBitmap = result.previewBitmap;
                    if (fullBitmap != null) {
                        fullBitmap.recycle();
                    }
                    Bitmap itemBitmap = result.focusBitmap;
                    if (itemBitmap != null) {
                        itemBitmap.recycle();
                        return;
                    }
                    return;
                }
                // The new result is stored and handed to previews before the old bitmaps are
                // freed. Only the replaced result is recycled, never the one just stored.
                AlbumCollageResult oldResult = model.currentResult;
                model.currentResult = result;
                model.previews.setValue(result);
                if (oldResult != null) {
                    Bitmap oldFull = oldResult.previewBitmap;
                    if (oldFull != null) {
                        oldFull.recycle();
                    }
                    Bitmap oldItem = oldResult.focusBitmap;
                    if (oldItem != null) {
                        oldItem.recycle();
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                AlbumCollageModel model = (AlbumCollageModel) target;
                int requestId = this.intArg;
                String itemUuid = (String) this.objArg;
                // Staleness is checked before the expensive work. Kind 1 checks again because a
                // newer request can start while this one is rendering.
                if (model.released || requestId != model.renderGeneration.get()) {
                    return;
                }
                // Stays empty on success; a non-empty message marks a failure.
                String error = "";
                Bitmap overlay = null;
                Bitmap full = null;
                try {
                    // With an empty item list, full stays null and no preview is built.
                    if (!((CollageConfig) model.session.state).items.isEmpty()) {
                        full = model.session.buildPreview(850);
                    }
                    ArrayList<?> items = ((CollageConfig) model.session.state).items;
                    int size = items.size();
                    // Only the first item whose uuid matches gets an overlay, decoded from its
                    // stored processed file with a bound of 700. With no match, overlay stays
                    // null.
                    for (int i = 0; i < size; i++) {
                        CollageItem item = (CollageItem) items.get(i);
                        if (item.uuid.equals(itemUuid)) {
                            File processed = (File) model.session.itemStore(item).third;
                            overlay = BitmapUtils.decodeScaledBitmap(processed, 700);
                            break;
                        }
                    }
                } catch (Exception | OutOfMemoryError ex) {
                    // Any Exception or OutOfMemoryError while building or decoding becomes a
                    // message. A bitmap built before the failure is still carried in the result.
                    error = BatchTask.compressionErrorMessage(ex);
                }
                AlbumCollageResult finalResult = new AlbumCollageResult(full, overlay, itemUuid, error);
                // The result goes back through the main handler as kind 1 with the same requestId,
                // and kind 1 decides whether to display or recycle it.
                model.mainHandler.post(new DeferredAction(model, requestId, finalResult, 1));
                return;
            }
            case 3: {
                BatchWatermarkModel model = (BatchWatermarkModel) target;
                int orientation = this.intArg;
                Uri previewUri = (Uri) this.objArg;
                String error = "";
                try {
                    // The inner catch turns Exception and OutOfMemoryError into an error message.
                    // The outer catch covers any other Throwable: it still clears busy and
                    // posts a result before rethrowing.
                    try {
                        // The task is read once into a local, so the null check and the call use
                        // the same task. With no task, an IOException carries a fixed message into
                        // the error path.
                        BatchTask activeBatch = model.task;
                        if (activeBatch == null) {
                            throw new IOException("请先打开原任务");
                        }
                        activeBatch.replaceSource(previewUri, orientation);
                    } catch (Exception | OutOfMemoryError ex) {
                        error = BatchTask.watermarkErrorMessage(ex);
                    }
                } catch (Throwable th) {
                    model.busy = false;
                    model.postStatus("");
                    throw th;
                }
                // Reached after success (error empty) or a caught failure (error set). busy is
                // cleared before the status is posted.
                model.busy = false;
                model.postStatus(error);
                return;
            }
            case 4: {
                HomeWatermarkImages homeWatermarkImages = (HomeWatermarkImages) target;
                Uri uri = (Uri) this.objArg;
                int orientation = this.intArg;
                // Starts as the failure text and is replaced by the success text only at the end
                // of the try block. A caught failure leaves this text in place.
                String message = "图片导入失败，请检查图片及剩余空间";
                try {
                    // Copies the picked image into the assets directory and returns the file name,
                    // which then keys the thumbnail and the loading entry.
                    String fileName = WatermarkImageUtils.importAssetFromUri(homeWatermarkImages.getApplication(), uri, orientation);
                    // The thumbnail is stored before the name is added to loading, so a listed
                    // name always has a thumbnail entry.
                    homeWatermarkImages.bitmaps.put(fileName, BitmapUtils.loadOrientedBitmap(DraftFiles.childFile(DraftFiles.childDir(WatermarkImageUtils.getAssetsDir(homeWatermarkImages.getApplication()), fileName), "source"), true));
                    homeWatermarkImages.loading.add(fileName);
                    homeWatermarkImages.importKind = orientation;
                    homeWatermarkImages.importedId = fileName;
                    message = "图片已导入素材库";
                } catch (Exception | OutOfMemoryError ex) {
                }
                // Cleared on success and on caught failure alike, and then a single message is
                // published.
                homeWatermarkImages.importing = false;
                homeWatermarkImages.messages.postValue(message);
                return;
            }
            case 5: {
                ImageCompressionModel imageCompressionModel = (ImageCompressionModel) target;
                int token = this.intArg;
                BitmapPair bitmapPair = (BitmapPair) this.objArg;
                if (imageCompressionModel.released || token != imageCompressionModel.generation.get()) {
                    // Stale result: release its bitmaps
                    if (bitmapPair.original != null) {
                        bitmapPair.original.recycle();
                    }
                    if (bitmapPair.preview != null) {
                        bitmapPair.preview.recycle();
                        return;
                    }
                    return;
                }
                // Same order as kind 1: store and publish the new pair, then recycle only the old
                // pair, if there is one.
                BitmapPair oldPair = imageCompressionModel.currentPair;
                imageCompressionModel.currentPair = bitmapPair;
                imageCompressionModel.previewResult.setValue(bitmapPair);
                if (oldPair == null) {
                    return;
                }
                if (oldPair.original != null) {
                    oldPair.original.recycle();
                }
                if (oldPair.preview != null) {
                    oldPair.preview.recycle();
                    return;
                }
                return;
            }
            case 6: {
                ImageCompressionModel model = (ImageCompressionModel) target;
                int requestOrientation = this.intArg;
                Uri requestedUri = (Uri) this.objArg;
                // Mirrors kind 3 for the compression model but reports through postResult instead
                // of postStatus. A missing task gives its own fixed message.
                String error = "";
                try {
                    try {
                        BatchTask activeBatch = model.task;
                        if (activeBatch == null) {
                            throw new IOException("请先打开任务");
                        }
                        activeBatch.replaceSource(requestedUri, requestOrientation);
                    } catch (Exception | OutOfMemoryError ex) {
                        error = BatchTask.watermarkErrorMessage(ex);
                    }
                } catch (Throwable th) {
                    model.busy = false;
                    model.postResult("");
                    throw th;
                }
                model.busy = false;
                model.postResult(error);
                return;
            }
            case 7: {
                EditorToolPanel panel = (EditorToolPanel) target;
                int idx = this.intArg;
                LinearLayout holder = (LinearLayout) this.objArg;
                // The mode is set before populating, so populateStickers fills the holder for the
                // new index.
                panel.mode = idx;
                panel.populateStickers(holder);
                return;
            }
            case 8: {
                ImageEditorModel imageEditorModel = (ImageEditorModel) target;
                int seq = this.intArg;
                String msg = (String) this.objArg;
                // A failure message is shown only for the editor's current revision. A released
                // model or a newer revision drops it silently.
                if (!imageEditorModel.released && seq == imageEditorModel.revision) {
                    imageEditorModel.postMessage(msg, "error");
                }
                return;
            }
            case 9:
            {
                // A draft listing of generation intArg: applied only if no newer refresh came.
                ToolDraftsActivity activity = (ToolDraftsActivity) target;
                TextListHolder result = (TextListHolder) objArg;
                // Example: after two refreshes the generation is 2, so a late listing tagged 1
                // returns here without touching rows or loading.
                if (intArg != activity.generation) return;
                activity.loading = false;
                activity.rows.clear();
                activity.rows.addAll(result.items);
                ((android.widget.TextView) activity.findViewById(com.dorrato.dgncamera.R.id.drafts_summary)).setText(activity.summary(activity.rows));
                // The notice and any listing error are joined by a newline.
                String message = activity.notice;
                activity.notice = "";
                // Example: the notice "Saved" with the listing error "Disk" gives "Saved\nDisk".
                // An empty notice gives just "Disk", and an empty error gives just the notice,
                // which may itself be empty.
                activity.status(result.text.isEmpty() ? message : message + (message.isEmpty() ? "" : "\n") + result.text);
                // The empty view shows only when there are no rows and no listing error, so an
                // error message never appears alongside the empty-state view.
                activity.findViewById(com.dorrato.dgncamera.R.id.drafts_empty).setVisibility(activity.rows.isEmpty() && result.text.isEmpty() ? View.VISIBLE : View.GONE);
                activity.update();
                return;
            }
            case 10:
                // Delegates to the activity's static selection handler with the index and the new
                // state.
                ToolDraftsActivity.onSelectionChanged((ToolDraftsActivity) target, intArg, (SelectionState) objArg);
                return;
            case 11: {
                // The delete confirmation: removes preset intArg from the list the dialog showed.
                WatermarkPresetsActivity activity = (WatermarkPresetsActivity) target;
                String base = (String) this.objArg;
                activity.remove(base, this.intArg);
                return;
            }
            case 12:
                ((WorkDetailActivity) target).handleLoadFailure(intArg, (Exception) objArg);
                return;
            case 13: {
                WorkDetailHolder listener = (WorkDetailHolder) target;
                int expectedGeneration = this.intArg;
                FrameAnimator loadedAnimation = (FrameAnimator) this.objArg;
                WorkDetailActivity activity = listener.activity;
                // All three conditions must hold: the generation is current, the activity is
                // active, and the animation is still the one the activity holds. Otherwise the
                // loaded animation is left untouched.
                if (expectedGeneration == activity.generation
                        && activity.active
                        && activity.animation == loadedAnimation) {
                    // A user pause is respected by stopping rather than starting, so a reload does
                    // not resume playback the user stopped.
                    if (activity.userPaused) {
                        loadedAnimation.stop();
                    } else {
                        loadedAnimation.start();
                    }
                    activity.play.setEnabled(true);
                    // Drops any scheduled playback update and runs it once now, so the controls
                    // reflect the new animation at once.
                    activity.handler.removeCallbacks(activity.playbackState);
                    activity.playbackState.run();
                }
                return;
            }
            case 14: {
                WorkDetailHolder listener = (WorkDetailHolder) target;
                byte[] frameBytes = (byte[]) this.objArg;
                int expectedGeneration = this.intArg;
                WorkDetailActivity activity = listener.activity;
                try {
                    // Decodes the frame bytes here and hands the bitmaps on as kind 15 with the
                    // same generation, which decides whether to show or recycle them.
                    ArrayList<Bitmap> frames = DraftFiles.decodeFrames(frameBytes);
                    activity.post(new DeferredAction(listener, expectedGeneration, frames, 15));
                } catch (Exception | OutOfMemoryError ex) {
                    // If decoding fails, a failure step tagged with the same generation is posted
                    // instead.
                    activity.post(new androidx.core.content.res.SessionStep(expectedGeneration, 6, listener));
                }
                return;
            }
            case 15: {
                WorkDetailHolder listener = (WorkDetailHolder) target;
                int expectedGeneration = this.intArg;
                ArrayList<?> loadedFrames = (ArrayList<?>) this.objArg;
                WorkDetailActivity activity = listener.activity;
                // Unlike kind 13, only the generation and the active flag are checked here.
                if (expectedGeneration == activity.generation && activity.active) {
                    activity.showFrames((ArrayList<Bitmap>) loadedFrames);
                } else {
                    // Frames arrived too late: free them
                    int size = loadedFrames.size();
                    for (int i = 0; i < size; i++) {
                        ((Bitmap) loadedFrames.get(i)).recycle();
                    }
                }
                return;
            }
            case 16: {
                WorksPanel page = (WorksPanel) target;
                int expectedLoadId = this.intArg;
                WorkHistory loaded = (WorkHistory) this.objArg;
                ArrayList<WorkItem> targetList = page.allItems;
                // A page already marked loaded, or a result whose id no longer matches requestId,
                // is ignored.
                if (page.loaded || expectedLoadId != page.requestId) {
                    return;
                }
                page.loadResult = loaded;
                page.loading = false;
                targetList.clear();
                targetList.addAll(loaded.states);
                // Collects the current items' URI strings so that retainAll drops any selection
                // whose item is gone. Example: selected {a, b} with items {b, c} leaves {b}.
                HashSet<String> workItems = new HashSet<>();
                int size = targetList.size();
                for (int i = 0; i < size; i++) {
                    workItems.add(targetList.get(i).uri.toString());
                }
                page.selected.retainAll(workItems);
                page.refreshUi();
                View libraryView = page.root;
                // Scroll state is saved per filter. If the current filter has none, the grid goes
                // back to the top.
                Parcelable listState = page.savedScroll[page.selectedFilter];
                if (listState != null) {
                    ListView listView = (ListView) libraryView.findViewById(com.dorrato.dgncamera.R.id.works_grid);
                    listView.onRestoreInstanceState(listState);
                    return;
                } else {
                    ((ListView) libraryView.findViewById(com.dorrato.dgncamera.R.id.works_grid)).setSelection(0);
                    return;
                }
            }
            case 17: {
                WorksPanel page = (WorksPanel) target;
                int tool = this.intArg;
                ArrayList<String> uris = (ArrayList<String>) this.objArg;
                Context ctx = page.activity;
                // Because && binds tighter than ||, this rejects tool 0 without exactly one URI,
                // tool 3 with over 16, tool 4 with under 2 or over 30, and any tool with over 200.
                // Example: tool 4 with 1 URI or tool 3 with 17 shows the toast, while tool 1 with
                // 150 opens the picker.
                if (tool == 0 && uris.size() != 1
                        || tool == 3 && uris.size() > 16
                        || tool == 4 && (uris.size() < 2 || uris.size() > 30)
                        || uris.size() > 200) {
                    // The duration argument 1 is Toast.LENGTH_LONG.
                    Toast.makeText(ctx, "图片编辑需1张，拼图最多16张，GIF需2～30张，批量最多200张", 1).show();
                    return;
                } else {
                    // The picker receives the tool code and the URIs already chosen, under the
                    // keys "tool" and "initial_uris".
                    ctx.startActivity(new Intent(ctx, ToolPhotoPickerActivity.class).putExtra("tool", tool).putStringArrayListExtra("initial_uris", uris));
                    return;
                }
            }
            case 18: {
                FeedAdCallback callback = (FeedAdCallback) target;
                String body = (String) objArg;
                // Aborts the feed load with a message built from a fixed prefix, the error code
                // and the body text.
                callback.controller.abort("信息流加载失败：" + intArg + "，" + body);
                return;
            }
            default: {
                FeedRenderer renderer = (FeedRenderer) target;
                String body = (String) objArg;
                // Same as kind 18, but for a rendering failure reported by the renderer.
                renderer.controller.abort("信息流渲染失败：" + intArg + "，" + body);
                return;
            }
        }
    }

    /**
     * The overload that takes the object first; kind is still the last argument.
     */
    public DeferredAction(Object target, Object objArg, int intArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.objArg = objArg;
        this.intArg = intArg;
    }
}

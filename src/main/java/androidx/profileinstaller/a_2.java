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
import com.dorrato.dgncamera.home.AlbumSnapshot;
import com.dorrato.dgncamera.home.AssetFiles;
import com.dorrato.dgncamera.home.BatchWatermarkModel;
import com.dorrato.dgncamera.home.BitmapPair;
import com.dorrato.dgncamera.home.BitmapUtils;
import com.dorrato.dgncamera.home.CollageItem;
import com.dorrato.dgncamera.home.DialogHelper;
import com.dorrato.dgncamera.home.DraftList;
import com.dorrato.dgncamera.home.EditHistory;
import com.dorrato.dgncamera.home.EditorToolPanel;
import com.dorrato.dgncamera.home.ErrorMessages;
import com.dorrato.dgncamera.home.HomeWatermarkImages;
import com.dorrato.dgncamera.home.ImageCompressionModel;
import com.dorrato.dgncamera.home.ImageEditorModel;
import com.dorrato.dgncamera.home.OnLoadListener;
import com.dorrato.dgncamera.home.SelectionState;
import com.dorrato.dgncamera.home.ToolDraftsActivity;
import com.dorrato.dgncamera.home.ToolPhotoPickerActivity;
import com.dorrato.dgncamera.home.WatermarkPresetsActivity;
import com.dorrato.dgncamera.home.WorkDetailActivity;
import com.dorrato.dgncamera.home.WorkItem;
import com.dorrato.dgncamera.home.WorkLibraryPage;

import welvevan.FeedAdCallback;
import welvevan.FeedRenderer;

import animation.FrameAnimator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

// Runnable that performs one of several deferred actions, selected by kind.
public final class a_2 implements Runnable {
    /**
     * The meaning and type of target, intArg and objArg depend on kind. Each case casts them, so a
     * mismatched pairing throws ClassCastException when the runnable runs.
     */
    public final int kind;
    public final Object target;
    public final int intArg;
    public final Object objArg;

    /**
     * Argument order is target, int, object, kind. The other constructor swaps the int and object,
     * so check which overload a call site picks.
     */
    public a_2(Object target, int intArg, Object objArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.intArg = intArg;
        this.objArg = objArg;
    }

    @Override
    public final void run() {
        // Any kind outside 0 to 18 falls to default and is treated as a FeedRenderer error report.
        switch (kind) {
            case 0:
                DeviceProfileWriter.a((DeviceProfileWriter) target, intArg, objArg);
                return;
            case 1: {
                AlbumCollageModel model = (AlbumCollageModel) target;
                int requestId = this.intArg;
                AlbumCollageResult result = (AlbumCollageResult) this.objArg;
                // A result is stale if the model was cleared or a newer request bumped
                // requestCounter. Nobody will display it, so its bitmaps are recycled here.
                if (model.cleared || requestId != model.requestCounter.get()) {
                    // Stale result: release its bitmaps
                    Bitmap fullBitmap = result.fullBitmap;
                    if (fullBitmap != null) {
                        fullBitmap.recycle();
                    }
                    Bitmap itemBitmap = result.itemBitmap;
                    if (itemBitmap != null) {
                        itemBitmap.recycle();
                        return;
                    }
                    return;
                }
                AlbumCollageResult oldResult = model.currentResult;
                // The new result is published before the old one's bitmaps are recycled, so
                // observers switch to the new bitmaps first.
                model.currentResult = result;
                model.resultData.setValue(result);
                if (oldResult != null) {
                    Bitmap oldFull = oldResult.fullBitmap;
                    if (oldFull != null) {
                        oldFull.recycle();
                    }
                    Bitmap oldItem = oldResult.itemBitmap;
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
                // Skip the work if a newer request has started, since its result would be
                // discarded as stale in kind 1 anyway.
                if (model.cleared || requestId != model.requestCounter.get()) {
                    return;
                }
                String error = "";
                Bitmap overlay = null;
                Bitmap full = null;
                // full stays null when the snapshot has no items. overlay stays null when no item
                // matches itemUuid. Both are passed on as null.
                try {
                    if (!((AlbumSnapshot) model.collage.snapshot).items.isEmpty()) {
                        full = model.collage.renderPreview(850);
                    }
                    ArrayList<?> items = ((AlbumSnapshot) model.collage.snapshot).items;
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        CollageItem item = (CollageItem) items.get(i);
                        if (item.uuid.equals(itemUuid)) {
                            File processed = (File) model.collage.prepareItem(item).file;
                            overlay = BitmapUtils.decodeScaledBitmap(processed, 700);
                            break;
                        }
                    }
                } catch (Exception | OutOfMemoryError ex) {
                    error = ErrorMessages.compressErrorMessage(ex);
                }
                AlbumCollageResult finalResult = new AlbumCollageResult(full, overlay, itemUuid, error);
                // The result goes back through the handler as kind 1 with the same requestId, so
                // the staleness check is repeated where the result is applied.
                model.handler.post(new a_2(model, requestId, finalResult, 1));
                return;
            }
            case 3: {
                BatchWatermarkModel model = (BatchWatermarkModel) target;
                int orientation = this.intArg;
                Uri previewUri = (Uri) this.objArg;
                String error = "";
                try {
                    // The inner catch turns Exception and OutOfMemoryError into an error message.
                    // The outer catch covers any other Throwable: it still clears processing and
                    // posts a result before rethrowing.
                    try {
                        ErrorMessages activeBatch = model.activeTask;
                        if (activeBatch == null) {
                            throw new IOException("请先打开原任务");
                        }
                        activeBatch.replaceSource(previewUri, orientation);
                    } catch (Exception | OutOfMemoryError ex) {
                        error = ErrorMessages.compressErrorMessage(ex);
                    }
                } catch (Throwable th) {
                    model.processing = false;
                    model.postResult("");
                    throw th;
                }
                model.processing = false;
                model.postResult(error);
                return;
            }
            case 4: {
                HomeWatermarkImages homeWatermarkImages = (HomeWatermarkImages) target;
                Uri uri = (Uri) this.objArg;
                int orientation = this.intArg;
                // Starts as the failure text and is replaced only after every import step
                // succeeds, so any exception leaves the failure message in place.
                String message = "图片导入失败，请检查图片及剩余空间";
                try {
                    String fileName = DialogHelper.copyToAssets(homeWatermarkImages.getApplication(), uri, orientation);
                    // The thumbnail is stored before the name is added to fileNames, so a listed
                    // name always has a thumbnail entry.
                    homeWatermarkImages.thumbnails.put(fileName, BitmapUtils.loadBitmap(AssetFiles.resolveFile(AssetFiles.resolveDir(DialogHelper.getAssetsDir(homeWatermarkImages.getApplication()), fileName), "source"), true));
                    homeWatermarkImages.fileNames.add(fileName);
                    homeWatermarkImages.lastOrientation = orientation;
                    homeWatermarkImages.selectedName = fileName;
                    message = "图片已导入素材库";
                } catch (Exception | OutOfMemoryError ex) {
                }
                // importing is cleared on both success and failure, so another import can start.
                homeWatermarkImages.importing = false;
                homeWatermarkImages.message.postValue(message);
                return;
            }
            case 5: {
                ImageCompressionModel imageCompressionModel = (ImageCompressionModel) target;
                int token = this.intArg;
                BitmapPair bitmapPair = (BitmapPair) this.objArg;
                // Same staleness rule as kind 1: an outdated or post-clear pair has its bitmaps
                // recycled rather than shown.
                if (imageCompressionModel.cleared || token != imageCompressionModel.requestCounter.get()) {
                    // Stale result: release its bitmaps
                    if (bitmapPair.original != null) {
                        bitmapPair.original.recycle();
                    }
                    if (bitmapPair.compressed != null) {
                        bitmapPair.compressed.recycle();
                        return;
                    }
                    return;
                }
                BitmapPair oldPair = imageCompressionModel.currentPair;
                // The new pair is published before the old pair's bitmaps are recycled.
                imageCompressionModel.currentPair = bitmapPair;
                imageCompressionModel.previewData.setValue(bitmapPair);
                if (oldPair == null) {
                    return;
                }
                if (oldPair.original != null) {
                    oldPair.original.recycle();
                }
                if (oldPair.compressed != null) {
                    oldPair.compressed.recycle();
                    return;
                }
                return;
            }
            case 6: {
                ImageCompressionModel model = (ImageCompressionModel) target;
                int requestOrientation = this.intArg;
                Uri requestedUri = (Uri) this.objArg;
                String error = "";
                try {
                    try {
                        ErrorMessages activeBatch = model.activeTask;
                        if (activeBatch == null) {
                            throw new IOException("请先打开任务");
                        }
                        activeBatch.replaceSource(requestedUri, requestOrientation);
                    } catch (Exception | OutOfMemoryError ex) {
                        error = ErrorMessages.watermarkErrorMessage(ex);
                    }
                } catch (Throwable th) {
                    model.processing = false;
                    model.postResult("");
                    throw th;
                }
                model.processing = false;
                model.postResult(error);
                return;
            }
            case 7: {
                EditorToolPanel panel = (EditorToolPanel) target;
                int idx = this.intArg;
                LinearLayout holder = (LinearLayout) this.objArg;
                panel.mode = idx;
                panel.populateStickers(holder);
                return;
            }
            case 8: {
                ImageEditorModel imageEditorModel = (ImageEditorModel) target;
                int seq = this.intArg;
                String msg = (String) this.objArg;
                // Errors from a released editor or an older request are dropped.
                if (!imageEditorModel.released && seq == imageEditorModel.requestId) {
                    imageEditorModel.postMessage(msg, "error");
                }
                return;
            }
            case 9:
                ToolDraftsActivity.onDraftClick((ToolDraftsActivity) target, (DraftList) objArg, intArg);
                return;
            case 10:
                ToolDraftsActivity.onSelectionChanged((ToolDraftsActivity) target, intArg, (SelectionState) objArg);
                return;
            case 11: {
                WatermarkPresetsActivity activity = (WatermarkPresetsActivity) target;
                String name = (String) this.objArg;
                WatermarkPresetsActivity.applyPreset(activity, this.intArg, name);
                return;
            }
            case 12:
                WorkDetailActivity.onLoadFailed((WorkDetailActivity) target, intArg, (Exception) objArg);
                return;
            case 13: {
                OnLoadListener listener = (OnLoadListener) target;
                int expectedGeneration = this.intArg;
                FrameAnimator loadedAnimation = (FrameAnimator) this.objArg;
                WorkDetailActivity activity = listener.activity;
                // Applies only if the load is still current, the activity is active and the loaded
                // animation is still the one attached. Otherwise a late load would be ignored.
                if (expectedGeneration == WorkDetailActivity.currentGeneration(activity)
                        && WorkDetailActivity.isActive(activity)
                        && WorkDetailActivity.animation(activity) == loadedAnimation) {
                    // A user pause is respected even after a fresh load.
                    if (WorkDetailActivity.isUserPaused(activity)) {
                        loadedAnimation.stop();
                    } else {
                        loadedAnimation.start();
                    }
                    WorkDetailActivity.playButton(activity).setEnabled(true);
                    // Any pending tick is removed before one runs immediately, so ticks are not
                    // doubled up.
                    WorkDetailActivity.handler(activity).removeCallbacks(WorkDetailActivity.playbackTick(activity));
                    WorkDetailActivity.playbackTick(activity).run();
                }
                return;
            }
            case 14: {
                OnLoadListener listener = (OnLoadListener) target;
                byte[] frameBytes = (byte[]) this.objArg;
                int expectedGeneration = this.intArg;
                WorkDetailActivity activity = listener.activity;
                try {
                    ArrayList<Bitmap> frames = AssetFiles.decodeFrames(frameBytes);
                    // Decoded frames are handed to kind 15 with the same generation, which checks
                    // currency again before showing them.
                    WorkDetailActivity.postToUi(activity, new a_2(listener, expectedGeneration, frames, 15));
                } catch (Exception | OutOfMemoryError ex) {
                    WorkDetailActivity.postToUi(activity, new androidx.core.content.res.b_2(expectedGeneration, 6, listener));
                }
                return;
            }
            case 15: {
                OnLoadListener listener = (OnLoadListener) target;
                int expectedGeneration = this.intArg;
                ArrayList<?> loadedFrames = (ArrayList<?>) this.objArg;
                WorkDetailActivity activity = listener.activity;
                if (expectedGeneration == WorkDetailActivity.currentGeneration(activity) && WorkDetailActivity.isActive(activity)) {
                    WorkDetailActivity.showFrames(activity, loadedFrames);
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
                WorkLibraryPage page = (WorkLibraryPage) target;
                int expectedLoadId = this.intArg;
                EditHistory loaded = (EditHistory) this.objArg;
                ArrayList<WorkItem> targetList = page.allItems;
                // Ignored if the page is already marked loaded or the result belongs to an older
                // request.
                if (page.loaded || expectedLoadId != page.requestId) {
                    return;
                }
                page.loadResult = loaded;
                page.loading = false;
                targetList.clear();
                targetList.addAll(loaded.states);
                HashSet<String> workItems = new HashSet<>();
                int size = targetList.size();
                for (int i = 0; i < size; i++) {
                    workItems.add(targetList.get(i).uri.toString());
                }
                // Drops selections whose URI is no longer among the loaded items. For example, if
                // selected holds A and B but only A was loaded, B is removed.
                page.selected.retainAll(workItems);
                page.refreshUi();
                View libraryView = page.root;
                // Scroll state is saved per filter. If the current filter has none, the grid
                // starts at the top.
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
                WorkLibraryPage page = (WorkLibraryPage) target;
                int tool = this.intArg;
                ArrayList<String> uris = (ArrayList<String>) this.objArg;
                Context ctx = page.activity;
                // && binds tighter than ||. Tool 0 needs exactly 1 URI, tool 3 at most 16, tool 4
                // between 2 and 30. Every tool is capped at 200. For example, 31 URIs for tool 4
                // are rejected.
                if (tool == 0 && uris.size() != 1
                        || tool == 3 && uris.size() > 16
                        || tool == 4 && (uris.size() < 2 || uris.size() > 30)
                        || uris.size() > 200) {
                    // The duration argument 1 is Toast.LENGTH_LONG.
                    Toast.makeText(ctx, "图片编辑需1张，拼图最多16张，GIF需2～30张，批量最多200张", 1).show();
                    return;
                } else {
                    // The picker receives the tool id and the current URI list as its initial
                    // selection.
                    ctx.startActivity(new Intent(ctx, ToolPhotoPickerActivity.class).putExtra("tool", tool).putStringArrayListExtra("initial_uris", uris));
                    return;
                }
            }
            case 18: {
                FeedAdCallback callback = (FeedAdCallback) target;
                String body = (String) objArg;
                callback.listener.onError("信息流加载失败：" + intArg + "，" + body);
                return;
            }
            default: {
                FeedRenderer renderer = (FeedRenderer) target;
                String body = (String) objArg;
                renderer.listener.onError("信息流渲染失败：" + intArg + "，" + body);
                return;
            }
        }
    }

    public a_2(Object target, Object objArg, int intArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.objArg = objArg;
        this.intArg = intArg;
    }
}

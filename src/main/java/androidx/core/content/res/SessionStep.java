package androidx.core.content.res;

import android.view.View;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.home.DraftFiles;
import com.dorrato.dgncamera.home.DualCameraController;
import com.dorrato.dgncamera.home.HomeCameraController;
import com.dorrato.dgncamera.home.WorkDetailActivity;
import com.dorrato.dgncamera.home.WorkDetailHolder;
import com.dorrato.dgncamera.home.WorkHistory;
import com.dorrato.dgncamera.home.WorksPanel;

import java.util.ArrayList;

/**
 * Runnable merged by R8: the kind picks which deferred step runs for its owner. The id is the
 * request or session number the step was posted for.
 */
public final class SessionStep implements Runnable {
    public final int id;
    public final int kind;
    public final Object owner;

    public SessionStep(int id, int kind, Object owner) {
        this.id = id;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                // Open timeout: the camera of this request is still opening after 8 s.
                HomeCameraController camera = (HomeCameraController) owner;
                if (id == camera.sessionId && camera.opening) {
                    camera.opening = false;
                    camera.reportOpenError(id, "相机打开超时，请重试");
                }
                break;
            }
            case 3: {
                // The cameras were still busy: try to start the dual session again, unless a newer
                // session has begun meanwhile.
                DualCameraController dual = (DualCameraController) owner;
                if (id == dual.sessionId) dual.startCapture();
                break;
            }
            case 5:
                ((WorkDetailActivity) owner).loadInBackground(id);
                break;
            case 6: {
                // GIF frame extraction failed: the strip stays hidden, playback is unaffected.
                WorkDetailHolder listener = (WorkDetailHolder) owner;
                if (id == listener.activity.generation && listener.activity.active)
                    listener.activity.findViewById(R.id.work_detail_frames_scroll).setVisibility(View.GONE);
                break;
            }
            case 7: {
                // Reads the works index off the main thread and hands the result to the page.
                WorksPanel page = (WorksPanel) owner;
                WorkHistory history;
                try {
                    history = DraftFiles.loadEntries(page.activity);
                } catch (Exception e) {
                    history = new WorkHistory(new ArrayList<>(), 0, "作品记录读取失败，可刷新重试");
                }
                page.activity.runOnUiThread(new androidx.profileinstaller.DeferredAction(page, id, history, 16));
                break;
            }
            case 10:
                // The feed ad failed to load (or the SDK to start) with this code.
                ((welvevan.FeedAdCallback) owner).controller.abort("\u4fe1\u606f\u6d41\u52a0\u8f7d\u5931\u8d25\uff1a" + id);
                break;
            default:
                break;
        }
    }
}

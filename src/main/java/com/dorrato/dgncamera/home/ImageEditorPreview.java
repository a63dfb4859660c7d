/*
 * A custom view that draws the edit session's preview bitmap, or the unedited bitmap, scaled to
 * fit and centred, and turns touches into edits. In crop mode a touch-down picks a corner handle
 * or the rect interior, moves update dragRect, onDraw shows it dimmed and gridded, and release
 * submits it through the host activity. For the layer tools, a touch-down snapshots the session
 * state into downState and workingState. Moves then change workingState by dragging, the rotate
 * handle, a two-finger pinch or adding stroke points, and finishEdit ends the gesture. onDraw sets
 * imageBounds, and all touch math reads it, so touches before the first draw are refused.
 */
package com.dorrato.dgncamera.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class ImageEditorPreview extends View {
    public static final int DEFAULT_TOOL = 0;
    /**
     * Screen rectangle the preview bitmap was last drawn into. It is recomputed on every onDraw
     * and used by every screen-to-image conversion; while it is empty onTouchEvent ignores all
     * input.
     */
    public final RectF imageBounds = new RectF();
    public Bitmap bitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Holds the rendered bitmap, the committed EditState and the cropMode flag; while null, no
     * overlays are drawn and touches are ignored.
     */
    public RenderResult editorSession;
    /**
     * When set, onDraw shows the unedited bitmap with no overlays and onTouchEvent returns false.
     */
    public boolean showRawBitmap;
    public int tool;
    public boolean dragging;
    public float touchStartX;
    public float touchStartY;
    // Crop corner being dragged: even = left, odd = right, < 2 = top; -1 moves the whole rect.
    public int cropHandle = -1;
    /**
     * Crop state shown during a drag; null otherwise. onDraw prefers it over the session state, so
     * the frame follows the finger before anything is submitted.
     */
    public EditState dragRect;
    public HomeMarker cropListener;
    public ImageEditorAction refreshCallback;

    public boolean editing;
    /**
     * Mutable copy changed during a layer gesture; onDraw shows it instead of the session state
     * while editing is true.
     */
    public EditState workingState;
    /**
     * Snapshot taken at touch-down, used as the reference for move deltas and sent back through
     * changeListener when an edit is not committed.
     */
    public EditState downState;
    /**
     * Normalized image position of the first finger at touch-down.
     */
    public float[] downPoint;
    public AnnotationLayer drawingTemplate = new AnnotationLayer();
    public String selectedId;
    /**
     * Pinch baseline distance, angle and midpoint, captured when the second finger lands and
     * compared on later moves.
     */
    public float pinchDistance;
    public float pinchAngle;
    public float[] pinchCenter;
    /**
     * True when the touch-down hit the selected layer's rotate/scale handle; moves then rotate and
     * scale instead of translating.
     */
    public boolean nearRotateHandle;
    public EditState pinchState;
    public ResultConsumer changeListener;

    /**
     * Last list passed to the platform, kept so unchanged lists are not set again on every frame.
     */
    public List<Rect> exclusionRects = Collections.emptyList();

    public ImageEditorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setContentDescription("图片预览。裁剪时拖动框内移动，拖动四角调整范围");
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Crop fractions in 0..1 map linearly into imageBounds; with left 100, width 800 and cropLeft
     * 0.25, the returned left edge is 100 + 200 = 300.
     */
    public final RectF toScreenRect(EditState state) {
        return new RectF(
                imageBounds.left + imageBounds.width() * state.cropLeft,
                imageBounds.top + imageBounds.height() * state.cropTop,
                imageBounds.left + imageBounds.width() * state.cropRight,
                imageBounds.top + imageBounds.height() * state.cropBottom);
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * The exclusion API only exists from API level 29, so older devices skip this. Each rect
     * corner gets a square reaching 28dp in each direction, clipped to the view; a null rect
     * clears all zones.
     */
    public final void updateGestureExclusion(RectF rect) {
        if (Build.VERSION.SDK_INT < 29) return;
        List<Rect> next = new ArrayList<>();
        if (rect != null) {
            int inset = Math.round(dp(28));
            for (int corner = 0; corner < 4; corner++) {
                int x = Math.round((corner % 2 == 0) ? rect.left : rect.right);
                int y = Math.round(corner < 2 ? rect.top : rect.bottom);
                Rect zone = new Rect(
                        Math.max(0, x - inset),
                        Math.max(0, y - inset),
                        Math.min(getWidth(), x + inset),
                        Math.min(getHeight(), y + inset));
                if (!zone.isEmpty()) next.add(zone);
            }
        }
        // Rect.equals compares coordinates, so identical zones from repeated draws cause no
        // platform call.
        if (!next.equals(exclusionRects)) {
            exclusionRects = next;
            setSystemGestureExclusionRects(next);
        }
    }

    public static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Gesture fields are cleared before dispatching, so a redraw triggered by the callbacks shows
     * session state. A commit goes to the host only when there is a pending state and a crop
     * listener. Every other case, including commit with no listener, resends downState through
     * changeListener.
     */
    public final void finishEdit(boolean commit) {
        EditState pending = workingState;
        editing = false;
        workingState = null;
        pinchState = null;
        // Releases the intercept lock taken when the gesture began, so parent scrolling works
        // again.
        getParent().requestDisallowInterceptTouchEvent(false);
        if (commit && pending != null && cropListener != null) {
            ImageEditorActivity.submitEdit(((EditorHost) cropListener).activity, pending);
        } else if (changeListener != null && downState != null) {
            changeListener.accept(downState);
        }
        invalidate();
    }

    /**
     * Needs a non-null bitmap; every layer and touch conversion builds its layout through here.
     */
    public final ImageLayout makeTransform(EditState state) {
        return new ImageLayout(state, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /** The screen and the layer list select under this name. */
    public final void selectLayer(String id) {
        selectItem(id);
    }

    /**
     * A null id clears the selection. refreshCallback runs after every selection change so outside
     * UI can follow it.
     */
    public final void selectItem(String id) {
        selectedId = id;
        invalidate();
        if (refreshCallback != null) refreshCallback.run();
    }

    /**
     * Converts a screen position to canvas units relative to imageBounds, clamps it to the image
     * area within the canvas, maps it to image space, then clamps to 0..1. Example: imageBounds
     * left 0, width 500, canvasWidth 1000; x = 250 becomes canvasX 500.
     */
    public final float[] touchToImage(MotionEvent event, int pointer, EditState state) {
        ImageLayout t = makeTransform(state);
        float canvasX = (event.getX(pointer) - imageBounds.left) * t.canvasWidth / imageBounds.width();
        float canvasY = (event.getY(pointer) - imageBounds.top) * t.canvasHeight / imageBounds.height();
        float u = clamp(canvasX, t.imageLeft, t.imageLeft + t.imageWidth);
        float v = clamp(canvasY, t.imageTop, t.imageTop + t.imageHeight);
        float[] point = t.viewToImage(state, u, v);
        point[0] = clamp(point[0], 0f, 1f);
        point[1] = clamp(point[1], 0f, 1f);
        return point;
    }

    /**
     * setConcat applies the layer transform first, then the canvas-to-screen scale and offset. The
     * result maps a layer's local bounds straight to screen points, and its inverse is used for
     * hit testing.
     */
    public final Matrix buildMatrix(AnnotationLayer item, EditState state) {
        ImageLayout t = makeTransform(state);
        Matrix canvasToView = new Matrix();
        canvasToView.setScale(imageBounds.width() / t.canvasWidth, imageBounds.height() / t.canvasHeight);
        canvasToView.postTranslate(imageBounds.left, imageBounds.top);
        Matrix canvasTransform = DraftFiles.layerMatrix(item, state, t);
        Matrix full = new Matrix();
        full.setConcat(canvasToView, canvasTransform);
        return full;
    }

    /**
     * Switching tools drops any in-progress workingState without committing or notifying
     * changeListener.
     */
    public void setTool(int value) {
        this.tool = value;
        this.editing = false;
        this.workingState = null;
        invalidate();
    }

    public void setDrawingTemplate(AnnotationLayer layer) {
        this.drawingTemplate = layer;
    }

    public void setCropListener(HomeMarker listener) {
        this.cropListener = listener;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF101416);
        // The unedited bitmap wins when showRawBitmap is set; otherwise the session's rendered
        // bitmap is used, and nothing beyond the background is drawn without one.
        Bitmap preview = showRawBitmap ? bitmap : (editorSession == null ? null : editorSession.bitmap);
        if (preview == null) return;

        float inset = 0f;
        // Layer tools outside crop mode reserve a margin of min(16dp, 5% of the shorter side)
        // around the image. At density 3 on a 1080-wide view that is min(48, 54) = 48px.
        if (!showRawBitmap && editorSession != null && !editorSession.cropMode && tool >= 3) {
            inset = Math.min(dp(16), Math.min(getWidth(), getHeight()) * 0.05f);
        }
        // Uniform fit scale; Math.max(1, …) keeps the available space positive. Example: a
        // 4000x3000 preview in a 1080x1920 view gives min(0.27, 0.64) = 0.27, so 1080x810 drawn
        // from top (1920 − 810) / 2 = 555.
        float fitted = Math.min(Math.max(1, getWidth() - inset * 2f) / preview.getWidth(),
                Math.max(1, getHeight() - inset * 2f) / preview.getHeight());
        float fittedWidth = preview.getWidth() * fitted;
        float fittedHeight = preview.getHeight() * fitted;
        float left = (getWidth() - fittedWidth) / 2f;
        float top = (getHeight() - fittedHeight) / 2f;
        imageBounds.set(left, top, (getWidth() + fittedWidth) / 2f, (getHeight() + fittedHeight) / 2f);

        paint.setColorFilter(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawBitmap(preview, null, imageBounds, paint);

        // No overlay applies, so any old exclusion zones are cleared.
        if (showRawBitmap || editorSession == null) {
            updateGestureExclusion(null);
            return;
        }
        EditState rendered = editorSession.state;
        if (editorSession.cropMode) {
            // Shows the live drag rect if one exists, else the committed crop.
            RectF screen = toScreenRect(dragRect == null ? rendered : dragRect);
            updateGestureExclusion(screen);
            // Four dimming strips cover the image outside the crop: full-width bands above and
            // below, and side bands only between the crop's top and bottom so nothing is darkened
            // twice.
            paint.setColor(0x99000000);
            canvas.drawRect(imageBounds.left, imageBounds.top, imageBounds.right, screen.top, paint);
            canvas.drawRect(imageBounds.left, screen.bottom, imageBounds.right, imageBounds.bottom, paint);
            canvas.drawRect(imageBounds.left, screen.top, screen.left, screen.bottom, paint);
            canvas.drawRect(screen.right, screen.top, imageBounds.right, screen.bottom, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            canvas.drawRect(screen, paint);
            paint.setColor(0x99FFFFFF);
            // Rule-of-thirds grid.
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(screen.left + screen.width() * i / 3f, screen.top,
                        screen.left + screen.width() * i / 3f, screen.bottom, paint);
                canvas.drawLine(screen.left, screen.top + screen.height() * i / 3f,
                        screen.right, screen.top + screen.height() * i / 3f, paint);
            }
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(dp(3));
            float arm = dp(12);
            // Each L-shaped corner mark points inward from its corner, using the same corner
            // numbering as the crop handles.
            for (int corner = 0; corner < 4; corner++) {
                float x = corner % 2 == 0 ? screen.left : screen.right;
                float y = corner < 2 ? screen.top : screen.bottom;
                canvas.drawLine(x, y, x + (corner % 2 == 0 ? arm : -arm), y, paint);
                canvas.drawLine(x, y, x, y + (corner < 2 ? arm : -arm), paint);
            }
            // The paint is shared by all drawing, so its style is reset to fill before returning.
            paint.setStyle(Paint.Style.FILL);
            return;
        }

        // During a gesture the handles follow workingState, so they move with the finger.
        EditState effective = editing && workingState != null ? workingState : rendered;
        AnnotationLayer selected = effective.findLayer(selectedId);
        // Handles are drawn only for a selected layer of kind 0 or 1 while tool 3 or 4 is active.
        if (selected == null || selected.kind > 1 || (tool != 3 && tool != 4)) {
            updateGestureExclusion(null);
            return;
        }
        // The outline corners go top-left, top-right, bottom-right, bottom-left in layer space,
        // then are mapped to the screen. So index 0 holds the delete handle and index 4 the rotate
        // handle, matching the hit tests in onTouchEvent.
        RectF local = DraftFiles.layerBounds(selected, makeTransform(effective));
        float[] outline = {local.left, local.top, local.right, local.top,
                local.right, local.bottom, local.left, local.bottom};
        buildMatrix(selected, effective).mapPoints(outline);
        Path path = new Path();
        path.moveTo(outline[0], outline[1]);
        for (int i = 2; i < 8; i += 2) path.lineTo(outline[i], outline[i + 1]);
        path.close();
        paint.setColor(0xFFFFC541);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 8; i += 2) canvas.drawCircle(outline[i], outline[i + 1], dp(4), paint);

        // Delete handle on the first corner, rotate/scale handle on the opposite one.
        for (int handle : new int[]{0, 4}) {
            paint.setColor(0xFF20272B);
            canvas.drawCircle(outline[handle], outline[handle + 1], dp(14), paint);
            paint.setColor(0xFFFFC541);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            canvas.drawCircle(outline[handle], outline[handle + 1], dp(14), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(19));
            canvas.drawText(handle == 0 ? "×" : "↻", outline[handle], outline[handle + 1] + dp(6), paint);
        }
        // The axis-aligned box around the possibly rotated outline decides where edge swipes are
        // excluded, so handles near the screen edge get the touch.
        float minX = outline[0], maxX = outline[0], minY = outline[1], maxY = outline[1];
        for (int i = 2; i < 8; i += 2) {
            minX = Math.min(minX, outline[i]);
            maxX = Math.max(maxX, outline[i]);
            minY = Math.min(minY, outline[i + 1]);
            maxY = Math.max(maxY, outline[i + 1]);
        }
        updateGestureExclusion(new RectF(minX, minY, maxX, maxY));
        // Restores left alignment on the shared paint after the centred handle glyphs.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Input is refused when the view is disabled, the raw bitmap is shown, there is no
        // session, or nothing has been drawn yet.
        if (!isEnabled() || showRawBitmap || editorSession == null || imageBounds.isEmpty()) return false;
        if (editorSession.cropMode) {
            float x = event.getX(), y = event.getY();
            // Corners are tested in order 0..3 within 28dp, and the first match wins. A touch that
            // hits no corner and falls outside the rect returns false, so other views can take it.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                RectF rect = toScreenRect(editorSession.state);
                cropHandle = -1;
                float radius = dp(28);
                for (int i = 0; i < 4; i++) {
                    float cx = (i % 2 == 0) ? rect.left : rect.right;
                    float cy = i < 2 ? rect.top : rect.bottom;
                    if (Math.hypot(x - cx, y - cy) < radius) { cropHandle = i; break; }
                }
                if (cropHandle < 0 && !rect.contains(x, y)) return false;
                // dragRect is set even before any move, so a tap inside the rect still submits an
                // unchanged copy on release.
                dragRect = editorSession.state.copy();
                touchStartX = x;
                touchStartY = y;
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            if (!dragging) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Deltas are measured from the session state and the touch-down point, not the
                // previous move, so each move event sets the rect directly rather than adding to
                // it.
                EditState start = editorSession.state;
                EditState next = editorSession.state.copy();
                float dx = (x - touchStartX) / imageBounds.width();
                float dy = (y - touchStartY) / imageBounds.height();
                if (cropHandle < 0) {
                    // The whole-rect shift is limited so no edge leaves 0..1; with cropLeft 0.2
                    // and cropRight 0.9, dx stays within [−0.2, 0.1].
                    float safeDx = clamp(dx, -start.cropLeft, 1f - start.cropRight);
                    float safeDy = clamp(dy, -start.cropTop, 1f - start.cropBottom);
                    next.cropLeft += safeDx; next.cropRight += safeDx;
                    next.cropTop += safeDy; next.cropBottom += safeDy;
                } else {
                    // The corner opposite the dragged one stays fixed.
                    float anchorX = cropHandle % 2 == 0 ? start.cropRight : start.cropLeft;
                    float anchorY = cropHandle < 2 ? start.cropBottom : start.cropTop;
                    float px = clamp((x - imageBounds.left) / imageBounds.width(), 0f, 1f);
                    float py = clamp((y - imageBounds.top) / imageBounds.height(), 0f, 1f);
                    // Width and height are distances from the fixed corner to the finger, clamped
                    // between 0.015 and the room left to the image edge.
                    float width = cropHandle % 2 == 0 ? anchorX - px : px - anchorX;
                    float height = cropHandle < 2 ? anchorY - py : py - anchorY;
                    float maxWidth = cropHandle % 2 == 0 ? anchorX : 1f - anchorX;
                    float maxHeight = cropHandle < 2 ? anchorY : 1f - anchorY;
                    width = clamp(width, 0.015f, maxWidth);
                    height = clamp(height, 0.015f, maxHeight);
                    float ratio = next.aspect;
                    // A negative aspect means free crop; zero keeps the view's aspect.
                    if (ratio >= 0f) {
                        if (ratio == 0f) ratio = imageBounds.width() / imageBounds.height();
                        // Converts a screen aspect ratio into fraction units; the longer side wins
                        // and fit shrinks both to stay in range. Example: bounds 800x400, ratio 1
                        // gives 0.5; width 0.4, height 0.3 becomes height 0.8, i.e. 320 by 320
                        // pixels. A ratio of 0 always gives 1.
                        float normalizedRatio = ratio * imageBounds.height() / imageBounds.width();
                        if (width / height > normalizedRatio) height = width / normalizedRatio;
                        else width = height * normalizedRatio;
                        float fit = Math.min(1f, Math.min(maxWidth / width, maxHeight / height));
                        width *= fit; height *= fit;
                    }
                    next.cropLeft = cropHandle % 2 == 0 ? anchorX - width : anchorX;
                    next.cropRight = cropHandle % 2 == 0 ? anchorX : anchorX + width;
                    next.cropTop = cropHandle < 2 ? anchorY - height : anchorY;
                    next.cropBottom = cropHandle < 2 ? anchorY : anchorY + height;
                }
                // When EditState.isValidCrop fails, the previous dragRect stays in place.
                if (EditState.isValidCrop(next.cropLeft, next.cropTop, next.cropRight, next.cropBottom)) dragRect = next;
                invalidate();
                return true;
            }
            // Both release and cancel end the drag, but only a release submits the rect; a cancel
            // drops it.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                EditState changed = dragRect;
                dragRect = null;
                invalidate();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                    if (changed != null && cropListener != null) {
                        ImageEditorActivity.submitEdit(((EditorHost) cropListener).activity, changed);
                    }
                }
                return true;
            }
            // Other pointer actions are consumed for as long as a crop drag is active.
            return true;
        }

        // Tools 3 and 4 transform existing layers, tools 6 and 7 draw new ones.
        int mode = tool;
        if (mode != 3 && mode != 4 && mode != 6 && mode != 7) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Each layer gesture starts from fresh copies of the session state, so the session
            // itself is not changed until submission.
            downState = editorSession.state.copy();
            workingState = downState.copy();
            downPoint = touchToImage(event, 0, downState);
            nearRotateHandle = false;
            pinchState = null;
            // Drawing tools refuse touches outside the image area. Otherwise they start a new
            // layer with the template's style, a random id and the first point, select it, and
            // begin editing.
            if (mode == 6 || mode == 7) {
                ImageLayout t = makeTransform(downState);
                float ux = (event.getX() - imageBounds.left) * t.canvasWidth / imageBounds.width();
                float uy = (event.getY() - imageBounds.top) * t.canvasHeight / imageBounds.height();
                if (ux < t.imageLeft || ux > t.imageLeft + t.imageWidth
                        || uy < t.imageTop || uy > t.imageTop + t.imageHeight) return false;
                AnnotationLayer created = new AnnotationLayer();
                created.kind = drawingTemplate.kind;
                created.color = drawingTemplate.color;
                created.shape = drawingTemplate.shape;
                created.strokeWidth = drawingTemplate.strokeWidth;
                created.effect = drawingTemplate.effect;
                created.id = UUID.randomUUID().toString();
                created.points.clear();
                created.points.add(downPoint[0]); created.points.add(downPoint[1]);
                workingState.layers.add(created);
                selectedId = created.id;
                editing = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            // For the transform tools, a selected layer whose kind matches the tool (0 for tool 3,
            // 1 for tool 4) is checked for handle hits first.
            AnnotationLayer item = downState.findLayer(selectedId);
            if (item != null && item.kind == (tool == 3 ? 0 : 1)) {
                RectF rect = DraftFiles.layerBounds(item, makeTransform(downState));
                float[] corners = {rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
                buildMatrix(item, downState).mapPoints(corners);
                // A tap within 20dp of the delete corner removes the layer and submits the result
                // at once, without entering the editing state.
                if (Math.hypot(event.getX() - corners[0], event.getY() - corners[1]) < dp(20)) {
                    workingState.layers.removeIf(layer -> ((AnnotationLayer) layer).id.equals(item.id));
                    selectItem(null);
                    if (cropListener != null) ImageEditorActivity.submitEdit(((EditorHost) cropListener).activity, workingState);
                    workingState = null;
                    return true;
                }
                nearRotateHandle = Math.hypot(event.getX() - corners[4], event.getY() - corners[5]) < dp(25);
            }
            // Hit testing maps the touch into each layer's local space through the inverted
            // matrix. Bounds are widened by 8 local units on each side; layers whose matrix cannot
            // be inverted are skipped. A miss clears the selection and consumes the touch.
            if (!nearRotateHandle) {
                // Hit-test from the topmost layer down.
                String hit = null;
                for (int i = downState.layers.size() - 1; i >= 0; i--) {
                    AnnotationLayer candidate = (AnnotationLayer) downState.layers.get(i);
                    if (candidate.kind != (tool == 3 ? 0 : 1)) continue;
                    Matrix inverse = new Matrix();
                    if (!buildMatrix(candidate, downState).invert(inverse)) continue;
                    float[] local = {event.getX(), event.getY()};
                    inverse.mapPoints(local);
                    RectF bounds = DraftFiles.layerBounds(candidate, makeTransform(downState));
                    bounds.inset(-8, -8);
                    if (bounds.contains(local[0], local[1])) { hit = candidate.id; break; }
                }
                selectItem(hit);
                if (hit == null) {
                    workingState = null;
                    return true;
                }
            }
            editing = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (!editing) return false;
        // A second finger on a transform tool starts a pinch; its baseline uses a fresh copy of
        // workingState so later moves measure against it.
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2 && tool < 6) {
            pinchState = workingState.copy();
            float[] a = touchToImage(event, 0, pinchState);
            float[] b = touchToImage(event, 1, pinchState);
            ImageLayout t = makeTransform(pinchState);
            float denominatorU = t.scaleX;
            float denominatorV = t.scaleY;
            pinchCenter = new float[]{(a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f};
            // Normalized differences are multiplied by the layout's scaleX and scaleY before hypot
            // and atan2, so horizontal and vertical offsets are measured in the same units.
            pinchDistance = (float) Math.hypot((b[0] - a[0]) * denominatorU, (b[1] - a[1]) * denominatorV);
            pinchAngle = (float) Math.atan2((b[1] - a[1]) * denominatorV, (b[0] - a[0]) * denominatorU);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Positions are mapped with the touch-down layout, so deltas stay comparable across
            // the whole gesture.
            float[] point = touchToImage(event, 0, downState);
            AnnotationLayer active = workingState.findLayer(selectedId);
            if (active == null) return true;
            List<Float> points = active.points;
            if (tool >= 6) {
                // Freehand strokes skip samples less than 2 scaled units from the last point. The
                // list holds x,y pairs, so 8000 floats is 4000 points.
                if (active.shape == 0) {
                    int count = points.size();
                    float dx = (point[0] - points.get(count - 2)) * makeTransform(downState).scaleX;
                    float dy = (point[1] - points.get(count - 1)) * makeTransform(downState).scaleY;
                    if ((float) Math.hypot(dx, dy) < 2f) return true;
                    // Cap a single freehand stroke; it is committed and the user must lift the finger.
                    if (count >= 8000) {
                        finishEdit(true);
                        Toast.makeText(getContext(), "这一笔已保留，请抬手后继续绘制", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    points.add(point[0]); points.add(point[1]);
                } else {
                    while (points.size() > 2) points.remove(points.size() - 1);
                    points.add(point[0]); points.add(point[1]);
                }
            } else {
                ImageLayout t = makeTransform(downState);
                float denominatorU = t.scaleX;
                float denominatorV = t.scaleY;
                AnnotationLayer start = downState.findLayer(selectedId);
                // Pinch scale is the ratio of the current finger distance to the baseline, clamped
                // to 0.1..10; for example, a baseline of 100 and a current distance of 150 give
                // scale 1.5 × first.scale. Math.max(1, …) prevents division by zero.
                if (pinchState != null && event.getPointerCount() >= 2) {
                    float[] a = touchToImage(event, 0, pinchState);
                    float[] b = touchToImage(event, 1, pinchState);
                    float distance = (float) Math.hypot((b[0] - a[0]) * denominatorU, (b[1] - a[1]) * denominatorV);
                    float angle = (float) Math.atan2((b[1] - a[1]) * denominatorV, (b[0] - a[0]) * denominatorU);
                    AnnotationLayer first = pinchState.findLayer(selectedId);
                    active.scale = clamp(first.scale * distance / Math.max(1f, pinchDistance), 0.1f, 10f);
                    active.angle = first.angle + (float) Math.toDegrees(angle - pinchAngle);
                    active.x = first.x + (a[0] + b[0]) / 2f - pinchCenter[0];
                    active.y = first.y + (a[1] + b[1]) / 2f - pinchCenter[1];
                } else if (nearRotateHandle) {
                    active.scale = clamp(start.scale * (float) Math.hypot((point[0] - start.x) * denominatorU,
                            (point[1] - start.y) * denominatorV) /
                            Math.max(1f, (float) Math.hypot((downPoint[0] - start.x) * denominatorU,
                                    (downPoint[1] - start.y) * denominatorV)), 0.1f, 10f);
                    active.angle = start.angle + (float) Math.toDegrees(Math.atan2((point[1] - start.y) * denominatorV, (point[0] - start.x) * denominatorU) -
                            Math.atan2((downPoint[1] - start.y) * denominatorV, (downPoint[0] - start.x) * denominatorU));
                } else {
                    active.x = start.x + point[0] - downPoint[0];
                    active.y = start.y + point[1] - downPoint[1];
                }
                // Keep the layer center inside the visible image.
                ImageLayout layout = makeTransform(workingState);
                // Round-tripping through view coordinates clamps the centre to the displayed image
                // area, not just to 0..1.
                float[] center = layout.imageToView(workingState, active.x, active.y);
                center[0] = clamp(center[0], layout.imageLeft, layout.imageLeft + layout.imageWidth);
                center[1] = clamp(center[1], layout.imageTop, layout.imageTop + layout.imageHeight);
                float[] imageCenter = layout.viewToImage(workingState, center[0], center[1]);
                active.x = clamp(imageCenter[0], 0f, 1f);
                active.y = clamp(imageCenter[1], 0f, 1f);
            }
            invalidate();
            // Listeners get the live workingState on every move, not only at the end.
            if (changeListener != null) changeListener.accept(workingState);
            return true;
        }
        // Lifting any finger, including one of two in a pinch, ends the edit; other actions are
        // consumed.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP && action != MotionEvent.ACTION_CANCEL) return true;
        // A cancel reverts to downState through finishEdit; a release commits.
        boolean commit = action != MotionEvent.ACTION_CANCEL;
        AnnotationLayer active = workingState.findLayer(selectedId);
        if (tool >= 6 && active != null) {
            List<Float> points = active.points;
            // Drop shapes that collapsed to nothing.
            if (active.shape != 0) {
                // Fewer than 4 floats means no end point was ever added.
                if (points.size() < 4) commit = false;
                else {
                    float dx = Math.abs(points.get(0) - points.get(2));
                    float dy = Math.abs(points.get(1) - points.get(3));
                    // Shape 1 is dropped only when both extents are under 0.001; other shapes are
                    // dropped when either extent is.
                    if (active.shape == 1 ? dx < 0.001f && dy < 0.001f : dx < 0.001f || dy < 0.001f) commit = false;
                }
            }
        }
        // Ends the gesture and either submits workingState or resends downState.
        finishEdit(commit);
        if (commit) { performClick(); return true; }
        return true;
    }
}

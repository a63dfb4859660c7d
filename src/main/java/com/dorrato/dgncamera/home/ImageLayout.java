/*
 * Computes where a cropped, rotated image sits inside its view canvas for one edit state and
 * bitmap size, and maps points between normalized image space and view space. The constructor
 * swaps width and height for odd rotation values and applies the crop only in edit mode. It can
 * then widen the frame to a canvas aspect and centres the scaled image inside it; both mapping
 * methods rely on these stored values.
 */
package com.dorrato.dgncamera.home;

public final class ImageLayout {
    public final float imageWidth, imageHeight, imageLeft, imageTop, scaleX, scaleY;
    public final int width, height, rotatedWidth, rotatedHeight, cropLeft, cropTop, cropWidth, cropHeight, canvasWidth, canvasHeight;
    public ImageLayout(EditState p, int w, int h, boolean edit) {
        int[] crop;
        width = w; height = h; rotatedWidth = p.rotation % 2 == 0 ? w : h;
        rotatedHeight = p.rotation % 2 == 0 ? h : w;
        crop = edit ? BitmapUtils.computeCropRect(p, rotatedWidth, rotatedHeight) : new int[] {0, 0, rotatedWidth, rotatedHeight};
        cropLeft = crop[0];cropTop = crop[1]; cropWidth = crop[2] - cropLeft; cropHeight = crop[3] - cropTop;

        int viewW = cropWidth, viewH = cropHeight;
        // Canvas example: an 800x600 crop with canvasAspect 2 gives side 800 and an 800x400
        // canvas, while aspect 0.5 gives a 400x800 canvas; the Math.max calls keep each side at
        // least 1.
        if (edit && p.canvasMode >= 0 && p.canvasAspect > 0f) {
            int side = Math.max(cropWidth, cropHeight);
            if (p.canvasAspect >= 1f) {viewW = side; viewH = Math.max(1, Math.round(side / p.canvasAspect));}
            else {viewH = side; viewW = Math.max(1, Math.round(side * p.canvasAspect));}
        }
        canvasWidth = viewW; canvasHeight = viewH;

        // The image is fitted inside the canvas, then scaled by photoScale in canvas mode. With
        // the 800x400 canvas above and photoScale 1, scale = min(1, 0.667) = 0.667, so the image
        // is 533x400 and sits at left 133.
        float scale = Math.min(viewW / (float) cropWidth, viewH / (float) cropHeight) * (edit && p.canvasMode >= 0 ? p.photoScale : 1f);
        imageWidth = cropWidth * scale; imageHeight = cropHeight * scale;
        imageLeft = (viewW - imageWidth) / 2f; imageTop = (viewH - imageHeight) / 2f;

        float min = Math.min(w, h);
        // Each side is expressed relative to the shorter side, times 1000; a 1200x800 bitmap gives
        // scaleX 1500 and scaleY 1000.
        scaleX = w / min * 1000f; scaleY = h / min * 1000f;
    }

    /**
     * The two methods invert each other: normalized point to rotated pixels, minus the crop
     * offset, scaled to the image size, plus the image offset, with the EditState transform
     * applied or undone at the normalized end.
     */
    public float[] imageToView(EditState p, float rx, float ry) {
        float[] f = p.transformPoint(rx, ry);
        return new float[] {(f[0] * rotatedWidth - cropLeft) * imageWidth / cropWidth + imageLeft, (f[1] * rotatedHeight - cropTop) * imageHeight / cropHeight + imageTop};
    }
    public float[] viewToImage(EditState p, float vx, float vy) {
        return p.inverseTransformPoint(((vx - imageLeft) * cropWidth / imageWidth + cropLeft) / rotatedWidth, ((vy - imageTop) * cropHeight / imageHeight + cropTop) / rotatedHeight);
    }
}

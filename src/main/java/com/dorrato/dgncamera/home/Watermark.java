/*
 * Captures a laid-out view as a PNG watermark with its position and width stored as fractions of a
 * canvas view, and saves or loads it in a small binary file. createFromViews builds an instance,
 * writeToFile stores it, and readFromFile reads back the same field order.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Watermark {
    public final byte[] imageBytes;
    public final float offsetX;
    public final float offsetY;
    public final float scale;

    public Watermark(byte[] imageBytes, float offsetX, float offsetY, float scale) {
        this.imageBytes = imageBytes;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
    }

    /**
     * Both locations are in window coordinates, so subtracting them gives the watermark's offset
     * inside the canvas whatever its parents are.
     */
    public static Watermark createFromViews(View watermark, View canvas) throws IOException {
        if (watermark.getWidth() <= 0 || watermark.getHeight() <= 0 || canvas.getWidth() <= 0) {
            throw new IOException("Watermark not laid out");
        }
        int[] watermarkLoc = new int[2];
        int[] canvasLoc = new int[2];
        watermark.getLocationInWindow(watermarkLoc);
        canvas.getLocationInWindow(canvasLoc);
        Bitmap bitmap = Bitmap.createBitmap(watermark.getWidth(), watermark.getHeight(),
                Bitmap.Config.ARGB_8888);
        try {
            watermark.draw(new Canvas(bitmap));
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // PNG keeps the alpha channel of the ARGB_8888 bitmap; the quality argument does not
            // affect lossless PNG.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, encoded)) {
                throw new IOException("Watermark encode failed");
            }
            // Offsets and scale are stored relative to the canvas size.
            return new Watermark(encoded.toByteArray(),
                    (float) (watermarkLoc[0] - canvasLoc[0]) / canvas.getWidth(),
                    (float) (watermarkLoc[1] - canvasLoc[1]) / canvas.getHeight(),
                    watermark.getWidth() / (float) canvas.getWidth());
        } finally {
            // Recycled on every path; the returned bytes were already copied out of the stream, so
            // they do not depend on the bitmap.
            bitmap.recycle();
        }
    }

    /**
     * The layout is three big-endian floats (offsetX, offsetY, scale), an int length and the PNG
     * bytes, a 16-byte header before the data.
     */
    public void writeToFile(File file) throws IOException {
        byte[] data = imageBytes;
        try (FileOutputStream fileOutput = new FileOutputStream(file);
                DataOutputStream out = new DataOutputStream(fileOutput)) {
            out.writeFloat(offsetX);
            out.writeFloat(offsetY);
            out.writeFloat(scale);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            // sync forces the bytes to the device before the file is closed, after flush has
            // emptied the DataOutputStream buffer.
            fileOutput.getFD().sync();
        }
    }

    public static Watermark readFromFile(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            float offsetX = in.readFloat();
            float offsetY = in.readFloat();
            float scale = in.readFloat();
            int length = in.readInt();
            // The length is checked before allocating, so a damaged header cannot request a
            // negative or huge array; the limit is 16 MiB.
            if (length <= 0 || length > 16 * 1024 * 1024) {
                throw new IOException("Invalid watermark");
            }
            byte[] data = new byte[length];
            // readFully throws EOFException when the file holds fewer bytes than the header
            // claims.
            in.readFully(data);
            return new Watermark(data, offsetX, offsetY, scale);
        }
    }
}

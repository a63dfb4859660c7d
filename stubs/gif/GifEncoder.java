// Stand-in for the public-domain AnimatedGifEncoder the app bundles as gif.GifEncoder (not served by
// any registry here). Only the members the app calls. It writes a real GIF89a: one fixed 6x6x6
// colour table, each frame with its delay and disposal, the NETSCAPE loop block when repeat >= 0,
// and the pixels as plain 9-bit LZW codes (a clear code every 250 pixels). quality is ignored.
package gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

public class GifEncoder {
    public int quality = 10;
    public int disposal = -1;
    public int repeat = -1;
    public int delay;
    public OutputStream out;
    public boolean started;
    private int width, height;
    private boolean firstFrame = true;

    /**
     * Unlike AnimatedGifEncoder, which turns a width or height below 1 into 320 or 240 and ignores
     * new sizes after the first frame, this stub keeps any value, so a 0 size gives a zero-sized
     * screen and empty frames.
     */
    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public boolean addFrame(Bitmap image) {
        if (image == null || !started) return false;
        try {
            if (firstFrame) {
                writeShort(width);
                writeShort(height);
                out.write(0x80 | 0x70 | 7); // global table of 256 colours, 8 bits
                out.write(0);
                out.write(0);
                for (int i = 0; i < 256; i++) {
                    int index = Math.min(i, 215);
                    out.write(index / 36 * 51);
                    out.write(index / 6 % 6 * 51);
                    out.write(index % 6 * 51);
                }
                if (repeat >= 0) {
                    out.write(0x21); out.write(0xff); out.write(11);
                    out.write("NETSCAPE2.0".getBytes("US-ASCII"));
                    out.write(3); out.write(1); writeShort(repeat); out.write(0);
                }
            }
            out.write(0x21); out.write(0xf9); out.write(4);
            out.write((disposal >= 0 ? (disposal & 7) << 2 : 0));
            writeShort(delay);
            out.write(0); out.write(0);
            out.write(0x2c);
            writeShort(0); writeShort(0); writeShort(width); writeShort(height);
            out.write(0);
            writePixels(image);
            firstFrame = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The library's finish also resets its frame state for reuse and can close the stream; this
     * one only writes the trailer and flushes, leaving firstFrame false.
     */
    public boolean finish() {
        if (!started) return false;
        started = false;
        try {
            out.write(0x3b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writePixels(Bitmap image) throws IOException {
        int[] row = new int[width];
        Bitmap scaled = image.getWidth() == width && image.getHeight() == height ? image : Bitmap.createScaledBitmap(image, width, height, true);
        out.write(8);
        Packer packer = new Packer();
        int sinceClear = 250;
        for (int y = 0; y < height; y++) {
            scaled.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (sinceClear == 250) { packer.add(256); sinceClear = 0; }
                int c = row[x];
                packer.add(((c >> 16 & 0xff) * 6 / 256) * 36 + ((c >> 8 & 0xff) * 6 / 256) * 6 + (c & 0xff) * 6 / 256);
                sinceClear++;
            }
        }
        packer.add(257);
        packer.flush();
        out.write(0);
        if (scaled != image) scaled.recycle();
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
    }

    private final class Packer {
        final byte[] block = new byte[255];
        int count, bits, accumulator;

        void add(int code) throws IOException {
            accumulator |= code << bits;
            bits += 9;
            while (bits >= 8) {
                put(accumulator & 0xff);
                accumulator >>= 8;
                bits -= 8;
            }
        }

        void put(int b) throws IOException {
            block[count++] = (byte) b;
            if (count == 255) { out.write(255); out.write(block, 0, 255); count = 0; }
        }

        void flush() throws IOException {
            if (bits > 0) { put(accumulator & 0xff); bits = 0; accumulator = 0; }
            if (count > 0) { out.write(count); out.write(block, 0, count); count = 0; }
        }
    }
}

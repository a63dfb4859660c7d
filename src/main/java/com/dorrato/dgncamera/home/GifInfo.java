/*
 * Reads a GIF stream once from front to back and either returns its logical screen size, per-frame
 * delays and loop count, or throws IOException at the first structural rule it breaks. parse walks
 * the header, the screen descriptor and the optional global color table, then loops over extension
 * and image blocks until the trailer, skipping all pixel data. A graphic control extension sets a
 * pending delay that the next image descriptor consumes, and getTotalDuration sums the stored
 * delays.
 */
package com.dorrato.dgncamera.home;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** 解析 GIF，取出宽高、帧延迟与循环次数，并校验文件结构。 */
public final class GifInfo {

    /**
     * Upper bound on frames: parse throws when a 31st image descriptor arrives.
     */
    private static final int MAX_FRAMES = 30;

    public int width;
    public int height;
    /** 0=无限循环，1=播放一次，n=总共 n 次。 */
    public int loopCount = 1;
    /**
     * Delays in milliseconds as boxed Integers, one per image descriptor in file order.
     */
    public final ArrayList frameDelays = new ArrayList();

    public static GifInfo parse(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        byte[] signature = new byte[6];
        in.readFully(signature);
        String header = new String(signature, StandardCharsets.US_ASCII);
        if (!"GIF89a".equals(header) && !"GIF87a".equals(header)) {
            throw new IOException("不是有效的 GIF 文件");
        }
        GifInfo info = new GifInfo();
        info.width = readShortLE(in);
        info.height = readShortLE(in);
        if (info.width < 1 || info.height < 1 || info.width > 720 || info.height > 720) {
            throw new IOException("GIF 尺寸无效");
        }
        int packed = in.readUnsignedByte();
        in.readUnsignedByte(); // 背景色
        in.readUnsignedByte(); // 宽高比
        if ((packed & 0x80) != 0) {
            // The low three bits give the table size as 2^(n+1) entries of three bytes each; for
            // example n = 7 gives 256 colors, so 768 bytes are skipped.
            int colors = 1 << ((packed & 0x07) + 1);
            for (int i = 0; i < colors * 3; i++) in.readUnsignedByte();
        }
        int pendingDelay = 0;
        while (true) {
            int block = in.readUnsignedByte();
            if (block == 0x3B) break;
            if (block == 0x21) {
                int label = in.readUnsignedByte();
                if (label == 0xF9) {
                    if (in.readUnsignedByte() != 4) throw new IOException("GIF 控制块无效");
                    in.readUnsignedByte();
                    // The delay field counts hundredths of a second, so multiplying by 10 gives
                    // milliseconds; a raw 5 becomes 50 ms.
                    pendingDelay = readShortLE(in) * 10;
                    in.readUnsignedByte();
                    if (in.readUnsignedByte() != 0) throw new IOException("GIF 控制块不完整");
                } else if (label == 0xFF) {
                    int applicationLength = in.readUnsignedByte();
                    byte[] applicationBytes = new byte[applicationLength];
                    in.readFully(applicationBytes);
                    String application = new String(applicationBytes, StandardCharsets.US_ASCII);
                    boolean loopExtension = "NETSCAPE2.0".equals(application)
                        || "ANIMEXTS1.0".equals(application);
                    while (true) {
                        int length = in.readUnsignedByte();
                        if (length == 0) break;
                        byte[] data = new byte[length];
                        in.readFully(data);
                        // The loop sub-block is id 1 followed by a little-endian count. A raw 0
                        // means loop forever and stays 0, and any other raw n becomes n + 1 total
                        // plays, so a raw 2 gives 3.
                        if (loopExtension && length == 3 && data[0] == 1) {
                            int raw = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
                            info.loopCount = raw == 0 ? 0 : raw + 1;
                        }
                    }
                } else {
                    while (true) {
                        int length = in.readUnsignedByte();
                        if (length == 0) break;
                        for (int i = 0; i < length; i++) in.readUnsignedByte();
                    }
                }
                continue;
            }
            if (block != 0x2C) throw new IOException("GIF 数据不完整");

            int frameLeft = readShortLE(in);
            int frameTop = readShortLE(in);
            int frameWidth = readShortLE(in);
            int frameHeight = readShortLE(in);
            if (frameWidth < 1 || frameHeight < 1
                || frameLeft + frameWidth > info.width
                || frameTop + frameHeight > info.height) {
                throw new IOException("GIF 帧尺寸无效");
            }
            int framePacked = in.readUnsignedByte();
            if ((framePacked & 0x80) != 0) {
                int colors = 1 << ((framePacked & 0x07) + 1);
                for (int i = 0; i < colors * 3; i++) in.readUnsignedByte();
            }
            int minCodeSize = in.readUnsignedByte();
            if (minCodeSize < 2 || minCodeSize > 8) {
                throw new IOException("GIF 压缩参数无效");
            }
            while (true) {
                int length = in.readUnsignedByte();
                if (length == 0) break;
                for (int i = 0; i < length; i++) in.readUnsignedByte();
            }
            // A frame with no control block since the last frame, or with one under 20 ms (a raw 2
            // or less), is rejected. pendingDelay is reset after each frame, so every frame needs
            // its own control block.
            if (pendingDelay < 20 || info.frameDelays.size() >= MAX_FRAMES) {
                throw new IOException("GIF 帧时长或帧数无效");
            }
            info.frameDelays.add(pendingDelay);
            pendingDelay = 0;
        }

        // At least two frames are required, and any byte after the trailer fails the file.
        if (info.frameDelays.size() < 2 || in.read() != -1) {
            throw new IOException("GIF 帧数或结尾无效");
        }
        return info;
    }

    public static int readShortLE(DataInputStream in) throws IOException {
        // Low byte first: bytes 32 then 1 give 32 + 256 = 288.
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }

    public int getTotalDuration() {
        int total = 0;
        for (Object duration : frameDelays) total += (Integer) duration;
        return total;
    }
}

// Stand-in for the image loader's disk cache (Glide's DiskLruCache: value count, directory,
// completeEdit), whose editor role the decompiler merged into WelcomeSplashListener.
package cache;

import java.io.File;
import java.io.IOException;

public class DiskCache {
    public final File directory;
    public final int valueCount;

    public DiskCache(File directory, int valueCount) {
        this.directory = directory;
        this.valueCount = valueCount;
    }

    public static synchronized void completeEdit(DiskCache cache, Object editor, boolean success) throws IOException {
    }
}

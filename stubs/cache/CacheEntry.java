// Stand-in for an entry of the image loader's disk cache (Glide's DiskLruCache.Entry: readable,
// current editor, files being written).
package cache;

import java.io.File;

public class CacheEntry {
    public boolean readable;
    public Object currentEditor;
    public File[] dirtyFiles;
}

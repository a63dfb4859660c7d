// Stand-in for the image loader's cache key and encoder roles (Glide 3 Key.getCacheId / Encoder.encode),
// which R8 merged into the app's DraftStore; the first commit also calls it data.Identifiable.
package identity;

import java.io.BufferedOutputStream;

public interface Identifiable {
    String getId();

    boolean encode(Object data, BufferedOutputStream stream);
}

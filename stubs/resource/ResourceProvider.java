// Stand-in for the image loader's resource provider role (Glide 3 DataLoadProvider: pick the
// empty, alternate or default resource).
package resource;

public interface ResourceProvider {
    Resource get(boolean empty, boolean alternate);
}

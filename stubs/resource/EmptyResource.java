// Stand-in for the image loader's empty resource (Glide 3 NullEncoder/empty resource singleton).
package resource;

public final class EmptyResource implements Resource {
    public static final EmptyResource INSTANCE = new EmptyResource();
}

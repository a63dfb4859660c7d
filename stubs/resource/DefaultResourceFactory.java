// Stand-in for the image loader's default resource factory (Glide 3), handed to the loader it configures.
package resource;

public final class DefaultResourceFactory {
}

// Stand-in for the image loader's resource type (Glide 3 Resource).
package resource;

public interface Resource {
}

// Stand-in for the image loader's resource holder (Glide 3 Resource.get()).
package holder;

public interface ValueHolder {
    Object get();
}

// Stand-in for the image loader's wrapper of a decoded resource or its raw data (Glide 3 ImageVideoWrapper).
package data;

import holder.ValueHolder;

public final class DataWrapper {
    public ValueHolder resource;
    public Object data;
}

package com.dorrato.dgncamera.home;

import java.util.function.Consumer;

/**
 * Removes the entry named by argument from the object passed to accept. Mode 0 expects a
 * CollageConfig, mode 1 a GifConfig, and any other mode a EditState. Any other type throws on
 * the cast.
 */
public final class ActionConsumer implements Consumer {

    public final int mode;

    public final String argument;

    public ActionConsumer(String argument, int mode) {
        this.mode = mode;
        this.argument = argument;
    }

    @Override
    public void accept(Object value) {

        switch (mode) {
            case 0:
            {
                    AlbumCollageActivity.removePhotoFromEdit(argument, (CollageConfig)value);
                    return;
            }

        case 1:
            {
                    ((GifConfig)value).items.removeIf(item -> item.uuid.equals(argument));
                    return;
            }

        default:
            {
                    EditState value2 = (EditState)value;
                    value2.layers.removeIf(new FilterPredicate(argument, 2));
                    return;
            }
        }
    }

}

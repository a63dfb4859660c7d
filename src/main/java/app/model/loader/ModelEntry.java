package app.model.loader;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * A {@link ModelEntrySource} that also has a transcoder and a
 * {@link ModelLoader}.
 */
public interface ModelEntry extends ModelEntrySource {
    ResourceTranscoder getTranscoder();

    ModelLoader getModelLoader();
}

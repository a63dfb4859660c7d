package app.model.loader;

import model.ModelLoader;
import transcode.Transcoder;

/**
 * A {@link ModelEntrySource} that also has a transcoder and a
 * {@link ModelLoader}.
 */
public interface ModelEntry extends ModelEntrySource {
    Transcoder getTranscoder();

    ModelLoader getModelLoader();
}

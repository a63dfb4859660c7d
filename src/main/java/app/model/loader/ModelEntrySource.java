package app.model.loader;

import com.bumptech.glide.load.data.DataFetcher;
import data.Codec;
import identity.Identifiable;

/**
 * Provides the fetcher, encoders and decoder for a pair of classes.
 */
public interface ModelEntrySource {
    DataFetcher getFetcher();

    Identifiable getEncoder();

    Codec getSourceEncoder();

    Codec getDecoder();
}

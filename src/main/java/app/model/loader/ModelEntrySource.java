package app.model.loader;

import data.Codec;
import data.DataFetcher;
import data.Identifiable;

/**
 * Provides the fetcher, encoders and decoder for a pair of classes.
 */
public interface ModelEntrySource {
    DataFetcher getFetcher();

    Identifiable getEncoder();

    Codec getSourceEncoder();

    Codec getDecoder();
}

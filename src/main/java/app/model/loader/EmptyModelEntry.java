/*
 * Implements ModelEntrySource with getters that all return null, and exposes one shared instance
 * in EMPTY for callers that need a source with no fetcher, encoders or decoder.
 */
package app.model.loader;

import com.bumptech.glide.load.data.DataFetcher;
import data.Codec;
import identity.Identifiable;

/**
 * {@link ModelEntrySource} that provides nothing.
 */
public final class EmptyModelEntry implements ModelEntrySource {

  public static final EmptyModelEntry EMPTY = new EmptyModelEntry();

  @Override
  public DataFetcher getFetcher() {
    return null;
  }

  @Override
  public Identifiable getEncoder() {
    return null;
  }

  @Override
  public Codec getSourceEncoder() {
    return null;
  }

  @Override
  public Codec getDecoder() {
    return null;
  }

}

package app.model.loader;

import data.Codec;
import data.DataFetcher;
import data.Identifiable;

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

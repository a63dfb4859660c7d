package app.model.loader;

import data.Codec;
import data.DataFetcher;
import data.Identifiable;
import model.ModelLoader;
import transcode.Transcoder;

/**
 * A {@link ModelEntry} that pairs a specific {@link ModelLoader} and a
 * transcoder with a {@link ModelEntrySource}.
 */
public final class LoaderBackedEntry implements ModelEntry {

  public final ModelLoader modelLoader;
  public final Transcoder transcoder;
  public final ModelEntrySource delegate;

  public LoaderBackedEntry(ModelLoader modelLoader, Transcoder transcoder,
                    ModelEntrySource delegate) {
    // Only the loader is required; transcoder and delegate are stored as given, and a null
    // delegate fails later in the delegating getters.
    if (modelLoader == null) {
      throw new NullPointerException("ModelLoader must not be null");
    }
    this.modelLoader = modelLoader;
    this.transcoder = transcoder;
    this.delegate = delegate;
  }

  @Override
  public DataFetcher getFetcher() {
    return delegate.getFetcher();
  }

  @Override
  public Transcoder getTranscoder() {
    return transcoder;
  }

  @Override
  public Identifiable getEncoder() {
    return delegate.getEncoder();
  }

  @Override
  public Codec getSourceEncoder() {
    return delegate.getSourceEncoder();
  }

  @Override
  public Codec getDecoder() {
    return delegate.getDecoder();
  }

  @Override
  public ModelLoader getModelLoader() {
    return modelLoader;
  }

}

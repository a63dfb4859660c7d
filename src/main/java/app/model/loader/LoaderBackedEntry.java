/*
 * Pairs a ModelLoader and a transcoder, held directly, with a ModelEntrySource that answers the
 * fetcher, encoder, source encoder and decoder getters, so one source can be combined with
 * different loaders and transcoders.
 */
package app.model.loader;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import data.Codec;
import identity.Identifiable;

/**
 * A {@link ModelEntry} that pairs a specific {@link ModelLoader} and a
 * transcoder with a {@link ModelEntrySource}.
 */
public final class LoaderBackedEntry implements ModelEntry {

  public final ModelLoader modelLoader;
  public final ResourceTranscoder transcoder;
  public final ModelEntrySource delegate;

  public LoaderBackedEntry(ModelLoader modelLoader, ResourceTranscoder transcoder,
                    ModelEntrySource delegate) {
    // Only the loader is checked here. The transcoder may be null and getTranscoder returns it
    // unchanged, and the delegate is stored as given and called by each of the four delegated
    // getters.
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
  public ResourceTranscoder getTranscoder() {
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

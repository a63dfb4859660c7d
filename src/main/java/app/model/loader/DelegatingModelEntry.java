/*
 * Wraps another ModelEntry and answers every getter from it, except the fetcher and the source
 * encoder, which can be replaced by setting the public override fields. A null override falls back
 * to the delegate, so clearing a field restores the delegate's value.
 */
package app.model.loader;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import data.Codec;
import identity.Identifiable;

/**
 * A {@link ModelEntry} proxy that can override some of the elements from the
 * given delegate {@link ModelEntry}.
 */
public final class DelegatingModelEntry implements ModelEntry, Cloneable {

  /**
   * Final, so this entry and all its clones share one delegate.
   */
  public final ModelEntry delegate;
  public DataFetcher overrideFetcher;
  public Codec overrideSourceEncoder;

  public DelegatingModelEntry(ModelEntry delegate) {
    this.delegate = delegate;
  }

  @Override
  public DataFetcher getFetcher() {
    return overrideFetcher != null ? overrideFetcher : delegate.getFetcher();
  }

  @Override
  public ResourceTranscoder getTranscoder() {
    return delegate.getTranscoder();
  }

  @Override
  public Identifiable getEncoder() {
    return delegate.getEncoder();
  }

  @Override
  public Codec getSourceEncoder() {
    return overrideSourceEncoder != null ? overrideSourceEncoder : delegate
        .getSourceEncoder();
  }

  @Override
  public Codec getDecoder() {
    return delegate.getDecoder();
  }

  @Override
  public ModelLoader getModelLoader() {
    return delegate.getModelLoader();
  }

  /**
   * Returns a shallow copy of this entry.
   */
  @Override
  public DelegatingModelEntry clone() {
    // Copies field references only, so a clone can then take its own overrides while pointing at
    // the same delegate as this entry.
    try {
      return (DelegatingModelEntry) super.clone();
    } catch (CloneNotSupportedException e) {
      // Should never happen.
      throw new RuntimeException(e);
    }
  }
}

package app.adapter;

import resource.Resource;

/**
 * R8 merged several small adapters into this class; kind picks the role. Kind 22 wraps a resource
 * of DraftStore's provider (the default or the alternate one).
 */
public final class AdListenerAdapter implements Resource {
    public final int kind;
    public final Object target;

    public AdListenerAdapter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    /**
     * Kind 18: the custom mediation config handed to the ad SDK start (AdSdkHolder.init); config
     * holds the channel (traffic group) settings.
     */
    public Object config;

    public AdListenerAdapter(int kind, boolean unused) {
        this.target = null;
        this.kind = kind;
    }
}

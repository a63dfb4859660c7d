/*
 * Keeps entries in a raw HashMap under an EntryKey built from a data class and a resource class.
 */
package app.model.loader;

import key.EntryKey;

import java.util.HashMap;

/**
 * Stores {@link ModelEntrySource}s keyed by a pair of classes.
 */
public final class ModelEntryRegistry {

    public static final EntryKey reusableKey = new EntryKey();
    public final HashMap entries = new HashMap();

    public void register(Class dataClass, Class resourceClass,
                         ModelEntrySource entryProxy) {
        EntryKey key = new EntryKey(dataClass, resourceClass);

        // HashMap.put replaces an earlier entry only when EntryKey treats the two keys as equal.
        entries.put(key, entryProxy);
    }
}

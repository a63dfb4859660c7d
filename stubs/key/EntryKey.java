// Stand-in for the image loader's two-class registry key (Glide 3 MultiClassKey).
package key;

public final class EntryKey {
    public Class first;
    public Class second;

    public EntryKey() {
    }

    public EntryKey(Class first, Class second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntryKey)) return false;
        EntryKey other = (EntryKey) o;
        return first == other.first && second == other.second;
    }

    @Override
    public int hashCode() {
        // A null class hashes as 0 here, whereas Glide's MultiClassKey would throw on null.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }
}

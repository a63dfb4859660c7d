package load;

/**
 * Result of ResourceLoader.load: the value now held, whether it differs from the previous one,
 * and the report built for it.
 */
public final class LoadResult<T> {
    public final T value;
    public final boolean changed;
    public final Object report;

    public LoadResult(T value, boolean changed, Object report) {
        this.value = value;
        this.changed = changed;
        this.report = report;
    }
}

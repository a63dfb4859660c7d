// Stand-in for kotlinx's state flow update entry (StateFlowImpl.updateState as set by value).
package app.flow;

public interface StateSink {
    void emit(Object value);
}

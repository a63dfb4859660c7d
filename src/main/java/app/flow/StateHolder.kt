package app.flow

import app.symbol.NullMarker

class StateHolder(value: Any?) : StateSink {
    @Volatile
    private var _state: Any? = value

    @JvmField
    var sequence // odd while an update is being published
            : Int = 0

    override fun emit(value: Any?) {
        var value = value
        if (value == null) value = NullMarker.value

        var curSequence: Int
        synchronized(this) {
            if (_state == value) return  // Don't do anything if the state didn't change.
            _state = value
            curSequence = sequence
            if ((curSequence and 1) == 0) { // even sequence means quiescent state flow (no ongoing emit)
                curSequence++ // make it odd
                sequence = curSequence
            } else { // update the pending emitter value and return
                sequence = curSequence + 2
                return
            }
        }
        while (true) {
            synchronized(this) {
                if (sequence == curSequence) { // nothing changed, try to update
                    sequence = curSequence + 1
                    return
                }
                // reread everything for the next loop and retry
                curSequence = sequence
            }
        }
    }
}

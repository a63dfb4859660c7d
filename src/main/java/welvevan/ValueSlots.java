/*
 * Stores up to ten ints in an int array, with a bitmask in flags marking which indices were
 * written. setValue sets bit index and ignores out-of-range indices, so setValue(7, 42) sets 0x80
 * and getValue then returns 42.
 */
package welvevan;

import java.io.Serializable;
import java.util.ArrayList;

public final class ValueSlots {
    public final Serializable values;
    public int flags;

    public ValueSlots() {
        this.values = new int[10];
    }

    /** 第 7 槽已写入时返回其值，否则返回 65535 */
    public int getValue() {
        return (this.flags & 0x80) != 0 ? ((int[]) this.values)[7] : (char) 0xFFFF;
    }

    public void setValue(int index, int id) {
        if (index >= 0 && index < ((int[]) this.values).length) {
            this.flags |= (1 << index);
            ((int[]) this.values)[index] = id;
        }
    }

    public ValueSlots(int flags, String values) {
        this.flags = flags;
        this.values = values;
    }

    public ValueSlots(ArrayList values) {
        this.flags = 0;
        this.values = values;
    }
}

/*
 * Mutable slot state: four boolean flags, a loaded marker and its ValueSlots.
 */
package welvevan;

public final class SlotState {
    public final boolean[] flags = new boolean[4];

    public boolean loaded;

    public ValueSlots values;
}

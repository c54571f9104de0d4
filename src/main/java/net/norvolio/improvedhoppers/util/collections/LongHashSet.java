/*
 * Stores distinct long values in two parallel arrays, values and states, without boxing. A slot is
 * found by mixing the value's bits and masking with the power-of-two table length. From there it
 * probes linearly until an empty slot ends the search. add doubles the table once size would pass
 * three quarters of the capacity, and rehash reinserts every occupied slot. forEachLong and the
 * iterators walk the raw arrays, so their order follows the hash layout, not insertion order.
 */
package net.norvolio.improvedhoppers.util.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;
import java.util.function.LongConsumer;

/**
 * Fast open-addressing hash set specialized for primitive {@code long} keys.
 *
 * <p>Avoids the cost of boxing/unboxing {@code Long} instances by storing keys in
 * a pre-sized primitive array and using linear probing.
 */
public final class LongHashSet implements Iterable<Long> {

    private static final byte STATE_EMPTY = 0;
    private static final byte STATE_OCCUPIED = 1;
    private static final byte STATE_REMOVED = 2;

    private static final float LOAD_FACTOR = 0.75f;
    private static final int MIN_CAPACITY = 16;

    private long[] values;
    private byte[] states;
    private int size;
    /**
     * This is the largest size allowed before add doubles the table. For capacity 16 it is 12; for
     * capacity 32 it is 24.
     */
    private int threshold;

    public LongHashSet() {
        this(MIN_CAPACITY);
    }

    public LongHashSet(int expectedSize) {
        // For example, an expectedSize of 20 becomes capacity 32, while 0 or a negative value
        // falls back to 16.
        int capacity = tableSizeFor(Math.max(expectedSize, MIN_CAPACITY));
        allocate(capacity);
    }

    public boolean add(long value) {
        // Growing before probing keeps at least a quarter of the slots empty. The probe loops rely
        // on that to terminate.
        if (size + 1 > threshold) {
            rehash(values.length << 1);
        }

        int mask = values.length - 1;
        int index = mix(value) & mask;
        int firstRemoved = -1;

        while (true) {
            byte state = states[index];
            if (state == STATE_EMPTY) {
                int target = firstRemoved >= 0 ? firstRemoved : index;
                values[target] = value;
                states[target] = STATE_OCCUPIED;
                size++;
                return true;
            }
            if (state == STATE_OCCUPIED && values[index] == value) {
                return false;
            }
            if (state == STATE_REMOVED && firstRemoved < 0) {
                firstRemoved = index;
            }
            index = (index + 1) & mask;
        }
    }

    public boolean contains(long value) {
        int mask = values.length - 1;
        int index = mix(value) & mask;

        while (true) {
            byte state = states[index];
            // An empty slot ends the chain, since an added value would sit at or before this slot.
            if (state == STATE_EMPTY) {
                return false;
            }
            if (state == STATE_OCCUPIED && values[index] == value) {
                return true;
            }
            index = (index + 1) & mask;
        }
    }

    public void clear() {
        // Only states is reset. Stale longs stay in values but are ignored because no slot is
        // marked occupied. The capacity is kept.
        Arrays.fill(states, STATE_EMPTY);
        size = 0;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void forEachLong(LongConsumer action) {
        if (action == null) {
            throw new NullPointerException("action");
        }
        for (int i = 0; i < values.length; i++) {
            if (states[i] == STATE_OCCUPIED) {
                action.accept(values[i]);
            }
        }
    }

    public PrimitiveIterator.OfLong longIterator() {
        return new LongIterator();
    }

    @Override
    public Iterator<Long> iterator() {
        return new LongIterator();
    }

    private void allocate(int capacity) {
        values = new long[capacity];
        states = new byte[capacity];
        threshold = Math.max(1, (int) (capacity * LOAD_FACTOR));
    }

    private void rehash(int newCapacity) {
        long[] oldValues = values;
        byte[] oldStates = states;
        allocate(tableSizeFor(newCapacity));
        // size restarts at zero because insertRehash counts each entry again as it places it.
        size = 0;

        for (int i = 0; i < oldValues.length; i++) {
            if (oldStates[i] == STATE_OCCUPIED) {
                insertRehash(oldValues[i]);
            }
        }
    }

    private void insertRehash(long value) {
        int mask = values.length - 1;
        int index = mix(value) & mask;
        // The new table holds only fresh, distinct entries, so no duplicate check is needed. An
        // empty slot is always reached because size stays under the threshold.
        while (states[index] == STATE_OCCUPIED) {
            index = (index + 1) & mask;
        }
        values[index] = value;
        states[index] = STATE_OCCUPIED;
        size++;
    }

    private static int tableSizeFor(int desiredCapacity) {
        int capacity = MIN_CAPACITY;
        while (capacity < desiredCapacity) {
            capacity <<= 1;
        }
        return capacity;
    }

    /**
     * Spreads the high bits into the low ones before masking, so keys that differ only in their
     * upper bits still land in different slots.
     */
    private static int mix(long value) {
        long h = value;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (int) h;
    }

    private final class LongIterator implements PrimitiveIterator.OfLong {

        private int index;
        private int seen;

        @Override
        public boolean hasNext() {
            // hasNext compares the number returned against size and never moves index. nextLong
            // skips every slot that is not occupied.
            return seen < size;
        }

        @Override
        public long nextLong() {
            while (index < states.length) {
                if (states[index] == STATE_OCCUPIED) {
                    long value = values[index++];
                    seen++;
                    return value;
                }
                index++;
            }
            throw new NoSuchElementException();
        }

        @Override
        public Long next() {
            return nextLong();
        }
    }
}

/*
 * Maps long keys to object values using parallel keys, values and states arrays, with linear
 * probing over a power-of-two table. remove leaves a tombstone instead of emptying the slot, so
 * keys placed further along the same probe chain can still be found. put counts both live entries
 * and tombstones against the threshold. When live entries alone would overflow, it doubles the
 * table; otherwise it rebuilds at the same size only to drop tombstones. Iteration walks the raw
 * arrays, so its order follows the hash layout.
 */
package net.norvolio.improvedhoppers.util.collections;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;
import java.util.function.LongConsumer;

/**
 * Minimal open-addressing hash map keyed by primitive {@code long} values and
 * storing object references. Provided to avoid the auto-boxing overhead of
 * {@link java.util.HashMap}.
 */
public final class LongObjectMap<T> {

    private static final byte STATE_EMPTY = 0;
    private static final byte STATE_OCCUPIED = 1;
    private static final byte STATE_REMOVED = 2;

    private static final float LOAD_FACTOR = 0.75f;
    private static final int MIN_CAPACITY = 16;

    private long[] keys;
    private Object[] values;
    private byte[] states;
    private int size;
    // Number of tombstone slots; counted against the load threshold so probing always reaches an empty slot.
    private int removed;
    private int threshold;

    public LongObjectMap() {
        this(MIN_CAPACITY);
    }

    public LongObjectMap(int expectedSize) {
        int capacity = tableSizeFor(Math.max(expectedSize, MIN_CAPACITY));
        allocate(capacity);
    }

    @SuppressWarnings("unchecked")
    public T put(long key, T value) {
        if (size + removed + 1 > threshold) {
            // Example: capacity 16 has threshold 12. With size 5 and removed 7, 5+7+1 is 13, which
            // is over 12, but 5+1 is not, so the table is rebuilt at 16 with its tombstones
            // cleared. With size 12 instead, it doubles to 32.
            rehash(size + 1 > threshold ? keys.length << 1 : keys.length);
        }

        int mask = keys.length - 1;
        int index = mix(key) & mask;
        int firstRemoved = -1;

        while (true) {
            byte state = states[index];
            if (state == STATE_EMPTY) {
                // Reusing the first tombstone keeps later probes short. The search still ran on to
                // an empty slot, so any existing copy of the key further along would have been
                // found and updated instead.
                int target = firstRemoved >= 0 ? firstRemoved : index;
                if (firstRemoved >= 0) {
                    // The tombstone is a live slot again, so it leaves the removed count.
                    removed--;
                }
                keys[target] = key;
                values[target] = value;
                states[target] = STATE_OCCUPIED;
                size++;
                // null means the key was new. This looks the same as replacing a stored null
                // value.
                return null;
            }
            if (state == STATE_OCCUPIED && keys[index] == key) {
                T previous = (T) values[index];
                values[index] = value;
                // Replacing a value leaves size and removed unchanged.
                return previous;
            }
            if (state == STATE_REMOVED && firstRemoved < 0) {
                firstRemoved = index;
            }
            index = (index + 1) & mask;
        }
    }

    @SuppressWarnings("unchecked")
    public T get(long key) {
        int mask = keys.length - 1;
        int index = mix(key) & mask;

        while (true) {
            byte state = states[index];
            // get returns null both for an absent key and for a key stored with a null value.
            if (state == STATE_EMPTY) {
                return null;
            }
            if (state == STATE_OCCUPIED && keys[index] == key) {
                return (T) values[index];
            }
            index = (index + 1) & mask;
        }
    }

    @SuppressWarnings("unchecked")
    public T remove(long key) {
        int mask = keys.length - 1;
        int index = mix(key) & mask;

        while (true) {
            byte state = states[index];
            if (state == STATE_EMPTY) {
                return null;
            }
            if (state == STATE_OCCUPIED && keys[index] == key) {
                // Marking the slot removed, rather than empty, keeps the probe chain intact for
                // keys that collided past this one.
                states[index] = STATE_REMOVED;
                T removedValue = (T) values[index];
                // Dropping the reference lets the removed object be garbage-collected.
                values[index] = null;
                size--;
                removed++;
                return removedValue;
            }
            index = (index + 1) & mask;
        }
    }

    public void clear() {
        Arrays.fill(states, STATE_EMPTY);
        // values is cleared as well, so the map releases every stored object. keys may keep stale
        // numbers, which the empty states hide.
        Arrays.fill(values, null);
        size = 0;
        removed = 0;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    @SuppressWarnings("unchecked")
    public void forEach(LongObjectConsumer<? super T> consumer) {
        if (consumer == null) {
            throw new NullPointerException("consumer");
        }
        for (int i = 0; i < keys.length; i++) {
            if (states[i] == STATE_OCCUPIED) {
                T value = (T) values[i];
                consumer.accept(keys[i], value);
            }
        }
    }

    public void forEachKey(LongConsumer action) {
        if (action == null) {
            throw new NullPointerException("action");
        }
        for (int i = 0; i < keys.length; i++) {
            if (states[i] == STATE_OCCUPIED) {
                action.accept(keys[i]);
            }
        }
    }

    public PrimitiveIterator.OfLong keyIterator() {
        return new KeyIterator();
    }

    private void allocate(int capacity) {
        keys = new long[capacity];
        values = new Object[capacity];
        states = new byte[capacity];
        threshold = Math.max(1, (int) (capacity * LOAD_FACTOR));
    }

    private void rehash(int newCapacity) {
        long[] oldKeys = keys;
        Object[] oldValues = values;
        byte[] oldStates = states;
        allocate(tableSizeFor(newCapacity));
        size = 0;
        // Tombstones are not carried over, so removed starts again at zero, and insertRehash
        // counts size again.
        removed = 0;

        for (int i = 0; i < oldKeys.length; i++) {
            if (oldStates[i] == STATE_OCCUPIED) {
                insertRehash(oldKeys[i], oldValues[i]);
            }
        }
    }

    private void insertRehash(long key, Object value) {
        int mask = keys.length - 1;
        int index = mix(key) & mask;
        while (states[index] == STATE_OCCUPIED) {
            index = (index + 1) & mask;
        }
        keys[index] = key;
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

    private static int mix(long value) {
        long h = value;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (int) h;
    }

    @FunctionalInterface
    public interface LongObjectConsumer<T> {
        void accept(long key, T value);
    }

    private final class KeyIterator implements PrimitiveIterator.OfLong {

        private int index;
        private int seen;

        @Override
        public boolean hasNext() {
            // hasNext compares the number of keys returned against size. nextLong skips both empty
            // and removed slots.
            return seen < size;
        }

        @Override
        public long nextLong() {
            while (index < states.length) {
                if (states[index] == STATE_OCCUPIED) {
                    long key = keys[index++];
                    seen++;
                    return key;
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

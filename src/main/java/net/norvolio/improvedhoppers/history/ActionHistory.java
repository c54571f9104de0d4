/*
 * Keeps an undo stack and a redo stack of paired callbacks, with one history per hopper node held
 * in a static concurrent map. record pushes onto the undo stack and empties the redo stack. undo
 * pops an entry, runs its undo callback and moves it to the redo stack, and redo does the reverse.
 * Instances are created only through get, because the constructor is private.
 */
package net.norvolio.improvedhoppers.history;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.norvolio.improvedhoppers.model.HopperNode;

/** Simple undo/redo stack, kept per hopper. */
public final class ActionHistory {

    /**
     * Holds one action as two callbacks; the same entry moves back and forth between the two
     * stacks.
     */
    private static final class Entry {
        private final Runnable undo;
        private final Runnable redo;

        private Entry(Runnable undo, Runnable redo) {
            this.undo = undo;
            this.redo = redo;
        }

        private Runnable undo() { return undo; }
        private Runnable redo() { return redo; }
    }

    private final Deque<Entry> undoStack = new ArrayDeque<>();
    private final Deque<Entry> redoStack = new ArrayDeque<>();

    private ActionHistory() {}

    public void record(Runnable undo, Runnable redo) {
        undoStack.push(new Entry(undo, redo));
        // A newly recorded action drops everything that could be redone, so redo never replays
        // onto a state that has since changed.
        redoStack.clear();
    }

    public boolean canUndo() { return !undoStack.isEmpty(); }
    public boolean canRedo() { return !redoStack.isEmpty(); }

    public void undo() {
        if (undoStack.isEmpty()) return;
        Entry e = undoStack.pop();
        // The undo callback runs before the entry is pushed onto the redo stack.
        e.undo().run();
        redoStack.push(e);
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        Entry e = redoStack.pop();
        e.redo().run();
        undoStack.push(e);
    }

    // per-hopper registry
    private static final Map<HopperNode, ActionHistory> MAP = new ConcurrentHashMap<>();
    /**
     * Creates an empty history the first time a node is asked for. Later calls return that same
     * instance until clear or clearAll removes it.
     */
    public static ActionHistory get(HopperNode node) { return MAP.computeIfAbsent(node, n -> new ActionHistory()); }
    public static void clear(HopperNode node) { MAP.remove(node); }
    public static void clearAll() { MAP.clear(); }
}

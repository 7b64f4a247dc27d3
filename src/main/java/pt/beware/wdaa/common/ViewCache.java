package pt.beware.wdaa.common;

import java.util.ArrayDeque;

/** A bounded pool of reusable views: adding to a full pool drops the view. */
public class ViewCache<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<>();

    private ViewCache(int capacity) {
        this.capacity = capacity;
    }

    public static <T> ViewCache<T> newInstance(int capacity) {
        return new ViewCache<>(capacity);
    }

    public int getCapacity() {
        return capacity;
    }

    public void add(T item) {
        if (items.size() < capacity) items.add(item);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public T poll() {
        return items.poll();
    }
}

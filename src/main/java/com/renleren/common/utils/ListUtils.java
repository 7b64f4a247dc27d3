/*
 * Small helpers for lists, collections and SparseArray, plus ListComparator, which splits two
 * collections into removed, added and unchanged elements. first and any return null for null or
 * empty input, and merge skips null lists. ListComparator looks elements up in HashSets, so equals
 * and hashCode decide a match. Each of its output lists keeps the order of the collection it was
 * filled from.
 */
package com.renleren.common.utils;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ListUtils {

    @SafeVarargs
    public static <T> ArrayList<T> list(T... items) {
        // Copies the items into a new ArrayList, so the result can grow, unlike the fixed-size
        // list that Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> ArrayList<T> add(ArrayList<T> list, T... items) {
        Collections.addAll(list, items);
        return list;
    }

    public static @Nullable <T> T first(@Nullable List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public static @Nullable <T> T any(@Nullable Collection<T> collection) {
        // Which element comes back depends on the collection's iteration order, which a HashSet
        // does not define.
        return collection == null || collection.isEmpty() ? null : collection.iterator().next();
    }

    @SafeVarargs
    public static <T> List<T> merge(List<T>... lists) {
        List<T> result = new ArrayList<>();
        for (List<T> list : lists) {
            if (list != null) result.addAll(list);
        }
        return result;
    }

    public static <T> SparseArray<T> copySparseArray(SparseArray<T> array) {
        SparseArray<T> copy = new SparseArray<>(array.size());
        // Copies the mappings in ascending key order; the values themselves are the same
        // references, not copies.
        for (int i = 0; i < array.size(); i++) copy.put(array.keyAt(i), array.valueAt(i));
        return copy;
    }

    /**
     * Appends the values of the array, in key order, to target and returns target.
     */
    public static <T> List<T> sparseArrayToList(List<T> target, SparseArray<? extends T> array) {
        for (int i = 0; i < array.size(); i++) target.add(array.valueAt(i));
        return target;
    }

    public static boolean containsIgnoreCase(Collection<String> strings, @Nullable String s) {
        for (String item : strings) {
            // A null item matches only a null s. equalsIgnoreCase returns false for a null
            // argument, so a non-null item never matches a null s.
            if (item == null ? s == null : item.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    public static void removeNullElements(Collection<?> collection) {
        for (Iterator<?> it = collection.iterator(); it.hasNext(); ) {
            // Removing through the iterator avoids ConcurrentModificationException. A collection
            // whose iterator lacks remove throws UnsupportedOperationException.
            if (it.next() == null) it.remove();
        }
    }

    /**
     * Difference of a local list against a server list, by element equality: oldObjects are the
     * local elements missing from the server, newObjects the server elements missing locally, and
     * sameObjects the local elements also on the server.
     */
    public static class ListComparator<T> {

        public final List<T> oldObjects = new ArrayList<>();
        public final List<T> newObjects = new ArrayList<>();
        public final List<T> sameObjects = new ArrayList<>();

        public static <T> ListComparator<T> compute(List<T> local, List<T> server) {
            return compute2(local, server);
        }

        public static <T> ListComparator<T> compute2(Collection<T> local, Collection<T> server) {
            ListComparator<T> result = new ListComparator<>();
            // The sets give constant-time lookups, so the diff takes time linear in both sizes
            // rather than their product.
            Set<T> serverSet = new HashSet<>(server);
            Set<T> localSet = new HashSet<>(local);
            for (T item : local) {
                // Duplicates are kept: local [a, a] against server [a] puts a into sameObjects
                // twice.
                if (serverSet.contains(item)) result.sameObjects.add(item);
                else result.oldObjects.add(item);
            }
            for (T item : server) {
                if (!localSet.contains(item)) result.newObjects.add(item);
            }
            return result;
        }

        public boolean hasChanges() {
            // sameObjects is not counted; only removals and additions are changes.
            return !oldObjects.isEmpty() || !newObjects.isEmpty();
        }

        @Override
        public String toString() {
            return "ListComparator{old=" + oldObjects.size() + ", new=" + newObjects.size()
                    + ", same=" + sameObjects.size() + "}";
        }
    }
}

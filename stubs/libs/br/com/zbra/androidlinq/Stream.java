/*
 * Stand-in for android-linq's Stream (br.com.zbra:android-linq is not served here).
 * Holds the elements of one step of a chain; each operation builds the next step at once, in
 * source order. Only the operations the app calls: where, select, firstOrNull, toList.
 */
package br.com.zbra.androidlinq;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public final class Stream<T> {

    private final Iterable<T> items;

    Stream(Iterable<T> items) {
        this.items = items;
    }

    public Stream<T> where(Predicate<? super T> predicate) {
        List<T> kept = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                kept.add(item);
            }
        }
        return new Stream<>(kept);
    }

    public <R> Stream<R> select(Function<? super T, ? extends R> selector) {
        List<R> mapped = new ArrayList<>();
        for (T item : items) {
            mapped.add(selector.apply(item));
        }
        return new Stream<>(mapped);
    }

    /** The first element, or null when there is none. */
    public T firstOrNull() {
        for (T item : items) {
            return item;
        }
        return null;
    }

    /** A new list holding the elements. */
    public List<T> toList() {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return list;
    }
}

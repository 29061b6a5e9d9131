/*
 * Stand-in for android-linq (br.com.zbra:android-linq), which no registry here serves.
 * Only the entry point the app calls: Linq.stream(collection).
 */
package br.com.zbra.androidlinq;

import java.util.Collection;

public final class Linq {

    private Linq() {
    }

    public static <T> Stream<T> stream(Collection<T> source) {
        return new Stream<>(source);
    }
}

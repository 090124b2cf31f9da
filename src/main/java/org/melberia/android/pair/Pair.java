/*
 * Holds two values of any type and compares them by value. equals matches each slot by reference
 * or by equals, so two null slots match. Because it tests with instanceof, a StringPair equals a
 * Pair holding the same values.
 */
package org.melberia.android.pair;

public class Pair<A, B> {
    private A first;
    private B second;

    public Pair(A first, B second) {
        super();
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair<?, ?>)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return (this.first == other.first || (this.first != null
                && other.first != null && this.first.equals(other.first)))
                && (this.second == other.second
                        || (this.second != null && other.second != null && this.second
                                .equals(other.second)));
    }

    @Override
    public int hashCode() {
        int firstHash = (first == null) ? 0 : first.hashCode();
        int secondHash = (second == null) ? 0 : second.hashCode();
        // Swapped values usually hash differently: 1 and 2 give (1 + 2) * 2 + 1 = 7, but 2 and 1
        // give 5.
        return (firstHash + secondHash) * secondHash + firstHash;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}

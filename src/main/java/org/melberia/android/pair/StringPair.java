/*
 * Gives a Pair of strings the slot names name and value; equality, hashing and printing come from
 * Pair.
 */
package org.melberia.android.pair;

public class StringPair extends Pair<String, String> {
    public StringPair(String name, String value) {
        super(name, value);
    }

    public String getName() {
        return getFirst();
    }

    public String getValue() {
        return getSecond();
    }
}

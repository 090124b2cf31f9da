package org.melberia.android.pair;

public class StringPair extends Pair<String, String> {
    public StringPair(String _letter, String _number) {
        super(_letter, _number);
    }

    public String getName() {
        return getFirst();
    }

    public String getValue() {
        return getSecond();
    }
}

package com.jallarix.android.androshredder;

/**
 * A spinner entry: shows its text and carries an id.
 */
public class StringWithId {
    private final String id;
    private final String text;

    public StringWithId(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return text;
    }
}

/*
 * Immutable status value with a numeric code and an optional name, index and description. The
 * one-argument constructor leaves the name and description null and the index at -1, and getEmpty
 * returns one shared instance built that way with code 0.
 */
package com.evdarix.lib.mlkc.core;

public final class Status {
    private static final Status EMPTY = new Status(0);

    private final int code;
    private final String name;
    private final String description;
    private final int index;

    public Status(int code) {
        this.code = code;
        this.name = null;
        // -1 marks a status that was created without an index.
        this.index = -1;
        this.description = null;
    }

    public Status(int code, String name, int index, String description) {
        this.code = code;
        this.name = name;
        this.index = index;
        this.description = description;
    }

    public static Status getEmpty() {
        return EMPTY;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

}

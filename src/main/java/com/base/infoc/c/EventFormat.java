/*
 * Plain holder of one event's layout. fields and types are parallel arrays: types[i] gives the
 * encoding of fields[i], so types must be at least as long as fields.
 */
package com.base.infoc.c;

/** An event's id and its fields in order, with types byte, short, int, long or string. */
public class EventFormat {
    public final String name;
    public final short id;
    public final String[] fields;
    public final String[] types;

    public EventFormat(String name, short id, String[] fields, String[] types) {
        this.name = name;
        this.id = id;
        this.fields = fields;
        this.types = types;
    }
}

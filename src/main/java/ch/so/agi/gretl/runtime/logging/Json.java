package ch.so.agi.gretl.runtime.logging;

import groovy.json.JsonOutput;

/** Writes maps, lists, strings, numbers, booleans and null as compact JSON. */
public final class Json {

    /**
     * No instances; only the static write is used.
     */
    private Json() {
    }

    public static String write(Object value) {
        return JsonOutput.toJson(value);
    }
}

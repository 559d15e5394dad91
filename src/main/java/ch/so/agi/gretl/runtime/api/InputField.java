package ch.so.agi.gretl.runtime.api;

import java.util.*;

/** An input of an operation; valueType is the DSL type, example DSL code. */
public record InputField<I, T>(String name, String valueType, boolean required,
        Optional<T> defaultValue, List<String> allowedValues, String example) {
}

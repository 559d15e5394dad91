package ch.so.agi.gretl.runtime.api;

import java.util.*;

/** An operation that tasks run; I is its typed input, O its result. */
public interface OperationType<I, O> {

    /**
     * The name scripts use for the operation; the registry fails on two operations with the same
     * symbol.
     */
    String symbol();

    List<InputField<I, ?>> inputs();

    I input(Map<String, Object> values);

    O execute(I input, OperationContext context) throws Exception;
}

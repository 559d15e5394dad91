/*
 * Discovers OperationType implementations with ServiceLoader on a given class loader and keeps
 * them as an immutable list sorted by symbol. Two providers with the same symbol make loading fail
 * with a DefinitionException coded DUPLICATE_OPERATION.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;

import java.util.*;

/** The operations found through the ServiceLoader, sorted by symbol. */
public final class OperationRegistry {

    public record RegisteredOperation(OperationType<?, ?> operation) {
    }

    private final List<RegisteredOperation> registered;

    private OperationRegistry(List<RegisteredOperation> registered) {
        this.registered = registered;
    }

    public static OperationRegistry load(ClassLoader classLoader, Locale locale) {
        // TreeMap sorts symbols in natural String order, which is case-sensitive.
        Map<String, RegisteredOperation> bySymbol = new TreeMap<>();
        for (OperationType<?, ?> operation : ServiceLoader.load(OperationType.class, classLoader)) {
            // put returns the earlier entry for a repeated symbol, which marks the duplicate.
            if (bySymbol.put(operation.symbol(), new RegisteredOperation(operation)) != null) {
                throw new DefinitionException("DUPLICATE_OPERATION",
                        Messages.format(locale, "registry.duplicate", operation.symbol()));
            }
        }
        return new OperationRegistry(List.copyOf(bySymbol.values()));
    }

    public List<RegisteredOperation> registered() {
        return registered;
    }

    public List<OperationType<?, ?>> all() {
        // Unwraps the entries in the same sorted order.
        return registered.stream().<OperationType<?, ?>>map(RegisteredOperation::operation).toList();
    }
}

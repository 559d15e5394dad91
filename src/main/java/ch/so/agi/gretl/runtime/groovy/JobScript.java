/*
 * Collects the task definitions of a Groovy job script. collectTasks runs the script once, and
 * each task call runs its closure against a delegate that records assignments. The recorded values
 * are checked against the operation's input fields and completed with defaults, and the result is
 * stored as a Task under its id in definition order. Every error is a GroovyDslException that
 * carries the script file and line found on the call stack.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.*;
import ch.so.agi.gretl.runtime.runner.ParameterException;
import groovy.lang.*;
import org.codehaus.groovy.control.CompilerConfiguration;

import java.util.*;

/** Base class of job scripts: {@code task(id, operation) { field = value }} defines a task. */
public abstract class JobScript extends Script {

    public record Task(String id, OperationType<?, ?> operation, Object input, List<String> dependsOn) {
    }

    /**
     * Definition order is kept; it becomes the execution order when no targets are given.
     */
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private Locale locale;

    public Map<String, Task> collectTasks(Locale locale) {
        this.locale = locale;
        try {
            run();
        } catch (GroovyDslException | ParameterException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new GroovyDslException("SCRIPT_ERROR", Messages.format(locale, "dsl.error.script",
                    exception.getMessage()), null, null, source(exception));
        }
        return tasks;
    }

    public void task(String id, OperationType<?, ?> operation, Closure<?> body) {
        // Captured on entry, so every error points at the line of the task call.
        GroovyDslException.Source source = source(new Throwable());
        if (tasks.containsKey(id)) throw fail("DUPLICATE_TASK", null, id, source);
        if (operation == null) throw fail("NO_OPERATION", null, id, source);
        Map<String, Object> values = new LinkedHashMap<>();
        // Reads fail here, so that params and the operations reach the script.
        body.setDelegate(new GroovyObjectSupport() {
            @Override
            public void setProperty(String name, Object value) {
                values.put(name, value);
            }

            @Override
            public Object getProperty(String name) {
                throw new MissingPropertyException(name, JobScript.class);
            }
        });
        // With DELEGATE_FIRST, assignments in the closure go to the delegate and end up in values
        // instead of the script binding.
        body.setResolveStrategy(Closure.DELEGATE_FIRST);
        body.call();
        // dependsOn is taken out before the field checks, so it is never reported as an unknown
        // field; when present it must be a List, and its elements are turned into strings.
        Object dependsOn = values.remove("dependsOn");
        List<String> names = operation.inputs().stream().map(InputField::name).toList();
        for (String name : values.keySet()) {
            if (!names.contains(name)) throw fail("UNKNOWN_FIELD", name, id, source);
        }
        for (InputField<?, ?> field : operation.inputs()) {
            Object value = values.get(field.name());
            // A required field without a value fails, while an optional one takes its default if
            // it has one. Allowed values are compared through toString, so 5 matches "5".
            if (value == null && field.required()) {
                throw fail("MISSING_FIELD", field.name(), id, source);
            } else if (value == null) {
                field.defaultValue().ifPresent(fallback -> values.put(field.name(), fallback));
            } else if (!field.allowedValues().isEmpty() && !field.allowedValues().contains(value.toString())) {
                throw fail("VALUE_NOT_ALLOWED", field.name(), id, source);
            }
        }
        try {
            // Conversion errors raised by operation.input become INVALID_INPUT.
            tasks.put(id, new Task(id, operation, operation.input(values), dependsOn == null ? List.of()
                    : ((List<?>) dependsOn).stream().map(String::valueOf).toList()));
        } catch (RuntimeException exception) {
            throw new GroovyDslException("INVALID_INPUT", Messages.format(locale, "dsl.error.input", id,
                    exception.getMessage()), null, id, source);
        }
    }

    private GroovyDslException fail(String code, String field, String id, GroovyDslException.Source source) {
        // The message receives the task id and the field name as its arguments.
        return new GroovyDslException(code, Messages.format(locale, "dsl.error." + code, id, field), field, id, source);
    }

    /** Compiles scripts with this class as their base class. */
    public static CompilerConfiguration compiler() {
        CompilerConfiguration compiler = new CompilerConfiguration();
        compiler.setScriptBaseClass(JobScript.class.getName());
        return compiler;
    }

    /** The first script frame of the stack: where in the job a fault comes from. */
    private static GroovyDslException.Source source(Throwable throwable) {
        for (StackTraceElement frame : throwable.getStackTrace()) {
            String file = frame.getFileName();
            if (file != null && file.endsWith(".groovy")) {
                return new GroovyDslException.Source(file, frame.getLineNumber());
            }
        }
        // Null when no frame on the stack comes from a .groovy file.
        return null;
    }
}

package ch.so.agi.gretl.cli;

/** Turns help text into AsciiDoc. */
final class AsciiDocTextRenderer {

    /** Escapes attribute references, so DSL code such as {@code "${params.x}"} shows as written. */
    String render(String text) {
        // Only the opening brace is escaped, because a closing brace alone starts no attribute
        // reference.
        return text.replace("{", "\\{");
    }
}

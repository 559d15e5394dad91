/*
 * Compiles a job script with the Groovy compiler configuration from JobScript, then writes a jar
 * with every generated class, every regular file under the listed resource paths and a descriptor
 * at META-INF/gretl/job.properties. The descriptor records name, version, runtime version and
 * entry class, which is the first class node of the compilation unit. A compile failure becomes a
 * PackageException coded COMPILE_ERROR; I/O failures propagate as IOException.
 */
package ch.so.agi.gretl.packager;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.groovy.JobScript;
import org.codehaus.groovy.control.*;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;

/** Compiles a job script in memory and writes it with its resources into a jar. */
public final class JobPackageBuilder {

    public record PackageResult(Path output, String name, String version, String entryClass,
            int classCount, int resourceCount) {
    }

    private final Locale locale;

    public JobPackageBuilder(Locale locale) {
        this.locale = locale;
    }

    /** Script and resources (files or folders) are relative to base. */
    public PackageResult build(Path base, String script, String name, String version, String runtimeVersion,
            String[] resources, Path output) throws IOException {
        CompilationUnit unit = new CompilationUnit(JobScript.compiler());
        // The source is named after the script's file name only, so folders in the script path do
        // not become part of its name.
        unit.addSource(Path.of(script).getFileName().toString(), Files.readString(base.resolve(script)));
        try {
            // Compiling up to CLASS_GENERATION produces the bytecode that getClasses returns
            // below.
            unit.compile(Phases.CLASS_GENERATION);
        } catch (CompilationFailedException exception) {
            throw new PackageException("COMPILE_ERROR",
                    Messages.format(locale, "error.compile", exception.getMessage()), exception);
        }
        var classes = unit.getClasses();
        Properties descriptor = new Properties();
        descriptor.setProperty("name", name);
        descriptor.setProperty("version", version);
        descriptor.setProperty("entryClass", unit.getFirstClassNode().getName());
        descriptor.setProperty("runtimeVersion", runtimeVersion);
        int resourceCount = 0;
        try (var jar = new JarOutputStream(Files.newOutputStream(output))) {
            for (var type : classes) {
                // Class names map to jar paths, for example job → job.class and a.B → a/B.class.
                jar.putNextEntry(new JarEntry(type.getName().replace('.', '/') + ".class"));
                jar.write(type.getBytes());
            }
            for (String resource : resources) {
                // Empty entries from the comma split, such as the one after a trailing comma, are
                // skipped.
                if (resource.isBlank()) continue;
                // A resource may be a file or a folder: Files.walk yields the file itself or
                // everything below the folder, and a missing path throws an IOException. Sorting
                // keeps the entry order repeatable.
                try (var files = Files.walk(base.resolve(resource.trim()))) {
                    for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                        // Entry names are relative to base and use forward slashes, for example
                        // sql/rivers.sql, so the job can load them as class path resources.
                        jar.putNextEntry(new JarEntry(base.relativize(file).toString().replace('\\', '/')));
                        Files.copy(file, jar);
                        resourceCount++;
                    }
                }
            }
            // Written last; Main treats a class path that contains this entry as a packaged job.
            jar.putNextEntry(new JarEntry("META-INF/gretl/job.properties"));
            descriptor.store(jar, null);
        }
        return new PackageResult(output, name, version, descriptor.getProperty("entryClass"),
                classes.size(), resourceCount);
    }
}

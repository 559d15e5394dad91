/*
 * Reads a properties descriptor, checks that script, name and version are not blank, and passes
 * them with the comma-separated resources and the runtime version to JobPackageBuilder, using the
 * descriptor's folder as base. I/O failures while reading or building become a PackageException
 * coded FILE_ERROR; a missing key gives DESCRIPTOR_KEY_MISSING.
 */
package ch.so.agi.gretl.packager;

import ch.so.agi.gretl.i18n.Messages;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;

/** Packages the job that a descriptor (name, version, script, resources) names into a jar. */
public final class JobPackager {

    private final String runtimeVersion;
    private final Locale locale;

    public JobPackager(String runtimeVersion, Locale locale) {
        this.runtimeVersion = runtimeVersion;
        this.locale = locale;
    }

    public JobPackageBuilder.PackageResult packageJob(Path descriptor, Path output) {
        Properties properties = new Properties();
        try (var reader = Files.newBufferedReader(descriptor)) {
            properties.load(reader);
            // Arguments are evaluated in order script, name, version, so when several keys are
            // missing the error names script first.
            return new JobPackageBuilder(locale).build(descriptor.getParent(), required(properties, "script"),
                    required(properties, "name"), required(properties, "version"), runtimeVersion,
                    properties.getProperty("resources", "").split(","), output);
        } catch (IOException exception) {
            throw new PackageException("FILE_ERROR", Messages.format(locale, "error.file", exception.getMessage()),
                    exception);
        }
    }

    private String required(Properties properties, String key) {
        // Blank and absent values both count as missing; kept values are trimmed.
        String value = properties.getProperty(key, "").trim();
        if (value.isEmpty()) {
            throw new PackageException("DESCRIPTOR_KEY_MISSING", Messages.format(locale, "package.error.key", key));
        }
        return value;
    }
}

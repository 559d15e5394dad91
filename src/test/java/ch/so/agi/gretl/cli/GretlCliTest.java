/*
 * Drives the command line end to end through GretlCli with captured output and error streams, a
 * temporary working directory and a chosen environment, asserting exit codes and text. Each test
 * gets two SQLite databases in the temp folder, the source holding two cities and one river, and
 * passes their URLs to the example job as source and target parameters. Setting packaged switches
 * from run to runPackaged with that class loader. Exit code 0 means success, 1 a failed or
 * timed-out run and 2 a usage or definition error.
 */
package ch.so.agi.gretl.cli;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.sql.DriverManager;
import java.util.*;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class GretlCliTest {

    /**
     * The job's packaging descriptor sits next to it with the same base name, for example
     * example/job.properties.
     */
    static final String JOB = Path.of("example/job.groovy").toAbsolutePath().toString();
    static final String DESCRIPTOR = JOB.replace(".groovy", ".properties");
    @TempDir
    Path dir;
    /**
     * Empty by default so the host environment cannot pick the language; a test replaces it before
     * a call.
     */
    Map<String, String> env = Map.of();
    ClassLoader packaged;
    String out;
    String err;

    /**
     * Each call builds a fresh GretlCli and overwrites out and err, so assertions only see the
     * latest call.
     */
    int gretl(String... args) {
        var output = new ByteArrayOutputStream();
        var error = new ByteArrayOutputStream();
        var cli = new GretlCli(new PrintStream(output, true, UTF_8), new PrintStream(error, true, UTF_8), env, dir,
                packaged == null ? getClass().getClassLoader() : packaged);
        int code = packaged == null ? cli.run(args) : cli.runPackaged(args);
        out = output.toString(UTF_8);
        err = error.toString(UTF_8);
        return code;
    }

    String[] job(String... args) {
        // Appends the database parameters after the given arguments; with no arguments it yields
        // just the four words -P, source=…, -P, target=….
        return Stream.concat(Stream.of(args), Stream.of("-P", "source=jdbc:sqlite:" + dir.resolve("src.db"),
                "-P", "target=jdbc:sqlite:" + dir.resolve("dst.db"))).toArray(String[]::new);
    }

    long sql(String db, String... statements) throws Exception {
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve(db))) {
            for (String statement : statements) connection.createStatement().execute(statement);
            // Returns the row count of cities, so one call can both prepare a database and check
            // the copied rows.
            return connection.createStatement().executeQuery("SELECT count(*) FROM cities").getLong(1);
        }
    }

    void write(String file, String text) throws Exception {
        Files.writeString(dir.resolve(file), text);
    }

    @BeforeEach
    void databases() throws Exception {
        // SQLite accepts columns without types, which keeps the schema short.
        String[] tables = {"CREATE TABLE cities (id, name)", "CREATE TABLE rivers (id, name, city_id)"};
        sql("src.db", tables[0], tables[1], "INSERT INTO cities VALUES (1, 'Olten'), (2, 'Aarau')",
                "INSERT INTO rivers VALUES (1, 'Aare', 1)");
        // The target gets the same tables, left empty.
        sql("dst.db", tables);
    }

    @Test
    void printsHelp() {
        // Both no arguments and --help print the global help.
        for (String[] args : new String[][] {{}, {"--help"}}) {
            assertEquals(0, gretl(args));
            assertTrue(out.contains("package <"));
        }
    }

    @Test
    void printsVersion() {
        assertEquals(0, gretl("-V"));
        assertEquals("gretl 6.0.0-SNAPSHOT\n", out);
    }

    @Test
    void printsCommandHelp() {
        assertEquals(0, gretl("plan", "--help"));
        assertTrue(out.contains("--graph-format text|dot"));
        assertEquals(0, gretl("package", "-h"));
        assertTrue(out.contains("-o <jar>"));
    }

    @Test
    void localisesUsageErrors() {
        Locale jvm = Locale.getDefault();
        // A French JVM default must not choose the language; the message is expected in German,
        // the built-in default.
        Locale.setDefault(Locale.FRENCH);
        assertEquals(2, gretl("frobnicate"));
        Locale.setDefault(jvm);
        assertTrue(err.contains("FEHLER USAGE Unbekannter Befehl: frobnicate"));
        // A missing job with JSON logging still exits 2 and reports the exit code inside the JSON
        // event.
        assertEquals(2, gretl("run", "--log-format", "json", "--lang", "en"));
        assertTrue(err.contains("\"exit_code\":2"));
        // GRETL_LANGUAGE from the environment chooses English when no --lang is given.
        env = Map.of("GRETL_LANGUAGE", "en");
        assertEquals(2, gretl("operations", "--format", "pdf"));
        assertTrue(err.contains("ERROR USAGE Unknown format: pdf"));
    }

    @Test
    void listsOperations() {
        assertEquals(0, gretl("operations", "--lang", "en"));
        // Catalogue lines pad the symbol to 20 characters before the description.
        assertTrue(out.startsWith("Db2Db.run            Copies the rows"));
    }

    @Test
    void describesOperation() {
        assertEquals(0, gretl("operations", "Db2Db.run", "--lang", "de"));
        // With German labels an optional field shows its default and example after its
        // description.
        assertTrue(out.contains("Integer  (Pflicht: nein)\n    Anzahl Zeilen je Batch beim Einfügen.\n"
                + "    Standard: 5000\n    Beispiel: 1000"));
        // Symbols are matched exactly, so the lower-case name fails and the error suggests the
        // right symbol.
        assertEquals(2, gretl("operations", "db2db", "--lang", "en"));
        assertTrue(err.contains("Did you mean Db2Db.run?"));
    }

    @Test
    void writesAsciiDoc() throws Exception {
        Files.createDirectories(dir.resolve("docs"));
        // A stale page in the output folder must be gone after the catalogue is written again.
        write("docs/task-old.adoc", "");
        assertEquals(0, gretl("operations", "--format", "adoc", "-o", "docs", "--lang", "en"));
        assertTrue(Files.notExists(dir.resolve("docs/task-old.adoc")));
        String table = Files.readString(dir.resolve("docs/task-db2db-run.adoc"));
        // The escaped brace shows that the AsciiDoc page keeps DSL code such as ${params.password}
        // from being read as an attribute reference.
        assertTrue(table.contains("| Field | Description | Required") && table.contains("$\\{params.password}"));
        assertEquals(0, gretl("operations", "Db2Db.run", "--format", "adoc", "--lang", "en"));
        // A single operation printed to the output stream must equal its page in the folder.
        assertEquals(table, out);
        // The whole catalogue in AsciiDoc without -o exits 2.
        assertEquals(2, gretl("operations", "--format", "adoc"));
    }

    @Test
    void checksJob() {
        assertEquals(0, gretl(job("check", JOB, "--lang", "en")));
        assertEquals("Job job.groovy is valid: 2 tasks\n", out);
    }

    @Test
    void plansJob() throws Exception {
        // Planning a target lists its dependencies first, numbered in run order.
        assertEquals(0, gretl(job("plan", JOB, "copyRivers")));
        assertEquals("1. copyCities (Db2Db.run)\n2. copyRivers (Db2Db.run) <- copyCities\n", out);
        // The DOT graph goes to a file resolved against the temp directory.
        assertEquals(0, gretl(job("plan", JOB, "--graph-format", "dot", "-o", "plan.dot")));
        assertTrue(Files.readString(dir.resolve("plan.dot")).endsWith("\"copyCities\" -> \"copyRivers\";\n}\n"));
    }

    @Test
    void runsJob() throws Exception {
        // Turns the database parameters into a properties file: joined with newlines, every "-P"
        // line is dropped, leaving source=… and target=… lines.
        write("p.properties", String.join("\n", job()).replace("-P\n", ""));
        // The config file sets English, which the expected "Work directory" message relies on.
        write("c.properties", "language=en");
        assertEquals(0, gretl("run", JOB, "--param-file", "p.properties", "--config", "c.properties", "--log-format",
                "json", "--log-level", "debug", "--report", "r.json", "--keep-work", "always", "--work-dir", "w"));
        // Both cities are copied into the target.
        assertEquals(2, sql("dst.db"));
        assertTrue(err.contains("\"message\":\"Work directory: " + dir.resolve("w")));
        // The report holds the operation result, here the one river copied into rivers.
        assertTrue(Files.readString(dir.resolve("r.json")).contains("{\"rivers\":1}"));
        // With keep-work always, the work folder keeps exactly one entry after the run.
        assertEquals(1, Files.list(dir.resolve("w")).count());
        // In memory: the run goes on after the timeout.
        assertEquals(1, gretl("run", JOB, "-P", "source=jdbc:sqlite::memory:", "-P", "target=jdbc:sqlite::memory:",
                "--timeout", "PT0S", "--report", "t.json", "--work-dir", "w"));
        // A zero timeout expires at once, so the run exits 1 and its report marks TIMED_OUT.
        assertTrue(Files.readString(dir.resolve("t.json")).contains("TIMED_OUT"));
    }

    @Test
    void reportsJobErrors() throws Exception {
        // A task header without its closing brace; each script below adds its own lines and the
        // brace.
        String task = "task('a', Db2Db.run) {\n sourceDb = [params.source]\n targetDb = [params.target]\n";
        // colour is not an input of the operation.
        write("unknown.groovy", task + " transferSets = []\n colour = 1\n}");
        write("missing.groovy", "\n" + task + "}");
        // The task depends on itself, which forms a cycle.
        write("cycle.groovy", task + " transferSets = []\n dependsOn = ['a']\n}");
        // The second query names a column that does not exist, so the run fails after the first
        // set has already inserted rows.
        write("fails.groovy", task + " transferSets = [[sqlFile: 'a.sql', targetTable: 'cities'],"
                + " [sqlFile: 'b.sql', targetTable: 'cities']]\n}");
        write("a.sql", "SELECT * FROM cities");
        write("b.sql", "SELECT nothing FROM cities");
        assertEquals(2, gretl(job("check", "unknown.groovy", "--lang", "en")));
        assertTrue(err.contains("Field: colour\n  Task: a\n  Source: unknown.groovy:1"));
        assertEquals(2, gretl(job("check", "missing.groovy", "--lang", "en")));
        assertTrue(err.contains("Field: transferSets\n  Task: a\n  Source: missing.groovy:2"));
        // With only source given, reading params.target fails the check.
        assertEquals(2, gretl("check", JOB, "-P", "source=x", "--lang", "en"));
        assertTrue(err.contains("Parameter target is not set"));
        // An unknown target makes planning fail with exit 2.
        assertEquals(2, gretl(job("plan", JOB, "copyLakes")));
        assertEquals(2, gretl(job("plan", "cycle.groovy", "--lang", "en")));
        assertTrue(err.contains("Cycle at task a"));
        assertEquals(1, gretl(job("run", "fails.groovy", "--report", "r.json", "--work-dir", "w")));
        assertTrue(Files.readString(dir.resolve("r.json")).contains("\"status\":\"FAILED\""));
        // The rollback undoes the rows the first set inserted, so the target stays empty.
        assertEquals(0, sql("dst.db"));
    }

    @Test
    void packagesJob() throws Exception {
        assertEquals(0, gretl("package", DESCRIPTOR, "-o", "cities.jar", "--lang", "en"));
        // The classes come from compiling the script and the resources from the descriptor's list.
        assertTrue(out.contains("Job: cities 1.0.0\nEntry class: job\nClasses: 3, resources: 2"));
        assertNotNull(new JarFile(dir.resolve("cities.jar").toFile()).getEntry("sql/rivers.sql"));
        // A descriptor without script.
        write("d.properties", "name=x\nversion=1");
        assertEquals(2, gretl("package", "d.properties", "-o", "x.jar", "--lang", "en"));
        assertTrue(err.contains("The descriptor needs script"));
    }

    @Test
    void runsPackagedJob() throws Exception {
        gretl("package", DESCRIPTOR, "-o", "cities.jar");
        // A jar path in place of a script runs the packaged job.
        assertEquals(0, gretl(job("run", "cities.jar")));
        assertTrue(err.contains("INFO [copyRivers] Task"));
        assertEquals(2, sql("dst.db"));
    }

    @Test
    void runsPackageOnTheClassPath() throws Exception {
        gretl("package", DESCRIPTOR, "-o", "cities.jar");
        // With the jar on this class loader, every later call goes through runPackaged, as a
        // launch with the job on the class path would.
        packaged = new URLClassLoader(new URL[] {dir.resolve("cities.jar").toUri().toURL()}, getClass().getClassLoader());
        // In a packaged launch plan is optional and copyRivers is a target, not a job path.
        assertEquals(0, gretl(job("plan", "copyRivers")));
        assertTrue(out.contains("2. copyRivers"));
        // No command word at all runs the job.
        assertEquals(0, gretl(job()));
        assertEquals(2, sql("dst.db"));
    }
}

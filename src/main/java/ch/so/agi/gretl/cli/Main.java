package ch.so.agi.gretl.cli;

import java.nio.file.Path;

/** Starts the command line; a job package on the class path is run as the job. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        ClassLoader classLoader = Main.class.getClassLoader();
        GretlCli cli = new GretlCli(System.out, System.err, System.getenv(), Path.of(""), classLoader);
        // A job descriptor on the class path marks a packaged jar. In that case the arguments
        // carry no job path. The command's result becomes the process exit code.
        System.exit(classLoader.getResource("META-INF/gretl/job.properties") != null
                ? cli.runPackaged(args) : cli.run(args));
    }
}

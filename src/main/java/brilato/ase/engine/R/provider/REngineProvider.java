/*
 * Runs Rscript with a one-line script to find the machine's R, and records the outcome in the
 * context the provider was made for. It reads the whole output and waits for the exit. On success
 * it stores R_VERSION and R_PATHS and returns an REngine; any failure goes through fail, which
 * stores R_STATUS and R_MANUAL and returns null.
 */
package brilato.ase.engine.R.provider;

import brilato.ase.engine.IEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Loads the machine's R by running Rscript (from $R_HOME/bin when R_HOME is set, else from the
 * PATH), and leaves the outcome in the context it was made for.
 */
public class REngineProvider implements IREngineProvider {

    /** Prints the version, then R.home() and .libPaths(), one a line. */
    private static final String SCRIPT = "cat(paste(R.version$major, R.version$minor, sep = '.'), R.home(), .libPaths(), sep = '\\n')";

    /**
     * Shown to the user with the status; the unreachable-R test looks for it among the failure
     * dialog's texts.
     */
    private static final String MANUAL = "R is needed to run R scripts. Install R (for example "
            + "'apt-get install r-base-core') so that Rscript is on the PATH, or set the environment "
            + "variable R_HOME to the folder of an R installation (the one holding bin/Rscript), "
            + "and start again.";

    private final IEclipseContext context;

    public REngineProvider(IEclipseContext context) {
        this.context = context;
    }

    @Override
    public IEngine getEngine() {
        String rHome = System.getenv("R_HOME");
        // With R_HOME unset, the operating system resolves the bare name on the PATH.
        String rscript = rHome != null ? Paths.get(rHome, "bin", "Rscript").toString() : "Rscript";
        try {
            Process process = new ProcessBuilder(rscript, "-e", SCRIPT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            List<String> lines;
            // Reading to the end before waitFor keeps a full pipe from stalling Rscript; stderr is
            // inherited, so it needs no draining.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                lines = reader.lines().collect(Collectors.toList());
            }
            int exitCode = process.waitFor();
            if (exitCode != 0 || lines.isEmpty())
                return fail("R ended with exit code " + exitCode);

            context.set("R_VERSION", lines.get(0));
            // With three output lines, line one is the version, and R.home() and one library path
            // are joined by one newline.
            context.set("R_PATHS", String.join("\n", lines.subList(1, lines.size())));
            return new REngine(rscript, lines.get(0));
        } catch (IOException e) {
            return fail(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return fail(e.toString());
        }
    }

    private IEngine fail(String status) {
        context.set("R_STATUS", status);
        context.set("R_MANUAL", MANUAL);
        return null;
    }
}

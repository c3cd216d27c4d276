package net.qualelio.openvpn.client.wgutil;

import android.content.Context;
import android.widget.Toast;

import de.pelrelin.android.openvpn.shared.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs libwg.so from the app's native library directory with commandArgs, optionally writes
 * toStdIn, and blocks until the process exits. Results are left in mExitCode, stdOut and stdErr.
 */
public final class WgSynchronousCommand {

    public final static Logger LOGGER = LoggerFactory.getLogger(WgSynchronousCommand.class);

    /**
     * Wg executable.
     */
    public final File wgExec;

    /**
     * Strings to be wrote in the stdin.
     */
    public final String toStdIn;

    /**
     * Exit code of the process.
     */
    public int mExitCode;

    /**
     * Standard output of the process.
     */
    public String stdOut;

    /**
     * Error output of the process.
     */
    public String stdErr;

    /**
     * ArrayList with args.
     */
    public final ArrayList<String> commandArgs;

    /**
     * Context used to locate the executable and show toasts.
     */
    public final Context mContext;

    /**
     * Constructor of the class.
     *
     * @param context Context to be used in the command.
     * @param toStdIn String to be wrote in the stdin.
     */
    public WgSynchronousCommand(final Context context,
                                final ArrayList<String> command,
                                final String toStdIn) {

        this.wgExec = new File(
                context.getApplicationInfo().nativeLibraryDir, "libwg.so"
        );

        // Integer.MAX_VALUE means no exit code has been read yet. It stays so when runSynchronous
        // returns -1 before the process has exited.
        this.mExitCode = Integer.MAX_VALUE;
        this.stdOut = new String();
        this.stdErr = new String();
        // Must not be null, because runSynchronous calls isEmpty() on it. Pass "" to write
        // nothing.
        this.toStdIn = toStdIn;
        this.mContext = context;
        this.commandArgs = command;
    }

    /**
     * Executes an command synchronously.
     *
     * @return Process' exit code.
     */
    public final int runSynchronous() {
        final String inString = this.toStdIn;

        // wg executable must be present in the native library directory
        if (!this.wgExec.exists()) {
            LOGGER.debug("Wg command not found at {}",
                    this.wgExec.getAbsolutePath());
            Toast.makeText(this.mContext,
                    "WireGuard command not found.", Toast.LENGTH_LONG)
                    .show();

            // listFiles() returns null when the directory can't be listed. The empty array keeps
            // the logging loop valid.
            File[] libs = new File(this.mContext.getApplicationInfo()
                    .nativeLibraryDir).listFiles();
            if (libs == null) {
                libs = new File[0];
            }

            LOGGER.debug("Listing lib folder:");
            for (File f : libs) {
                LOGGER.debug("- {}, {}", f, f.lastModified());
            }

            return -1;
        }

        // Getting command to be executed and joining it
        final ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(this.wgExec.getAbsolutePath());
        cmd.addAll(this.commandArgs);

        LOGGER.debug("Start command {}", Util.join(cmd));

        // Settings process builder
        final ProcessBuilder builder = new ProcessBuilder(cmd);

        Process proc;
        InputStream stdoutStream;
        InputStream stderrStream;

        try {
            // Starting process
            proc = builder.start();

            // Keep the output streams to read them once the process ends
            stdoutStream = proc.getInputStream();
            stderrStream = proc.getErrorStream();

            // We must write to the stdin this String
            if (!inString.isEmpty()) {
                final PrintStream stdin = new PrintStream(
                        proc.getOutputStream()
                );
                stdin.println(inString);
                stdin.flush();
                stdin.close();
            }

        } catch (final IOException ex) {
            LOGGER.error("Command failed.", ex);
            return -1;
        }

        // Output is read only after the process has exited, and waitFor has no timeout.
        try {
            // Waiting process to finish
            proc.waitFor();
        } catch (final InterruptedException ie) {
            LOGGER.error("Command did not finish in time.", ie);
            return -1;
        }

        // Getting the exit status
        this.mExitCode = proc.exitValue();

        // Getting the stdout and stderr, they will be read by the caller
        try {
            // Both outputs are trimmed, so trailing newlines are dropped.
            this.stdOut = IOUtils.toString(stdoutStream).trim();
        } catch (IOException e) {
            LOGGER.error(
                    "It was not possible to retrieve the stdout from process",
                    e
            );
            return -1;
        }
        try {
            this.stdErr = IOUtils.toString(stderrStream).trim();
        } catch (IOException e) {
            LOGGER.error(
                    "It was not possible to retrieve the stderr from process",
                    e
            );
            return -1;
        }

        LOGGER.debug("Finished command {}", Util.join(cmd));

        return this.mExitCode;
    }
}

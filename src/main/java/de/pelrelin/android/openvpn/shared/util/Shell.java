/*
 * A thread that runs one command line, with the app's native library folder as its working
 * directory, and reports to the subclass callbacks. Either onExecuteFailed runs, or onCmdStarted
 * runs, then onStdout for each output line, then onCmdTerminated with the exit code. Merged stdout
 * and stderr are read to their end before the exit code is collected.
 */
package de.pelrelin.android.openvpn.shared.util;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a command from the app's native library folder on its own thread and reports its life
 * cycle: started (or failed to start), each line of output, and its exit code.
 */
public abstract class Shell extends Thread {
    public static final Logger LOGGER = LoggerFactory.getLogger(Shell.class);

    public final String command;
    public final ApplicationInfo applicationInfo;

    public Shell(String tag, String command, ApplicationInfo applicationInfo) {
        super(tag);
        this.command = command;
        this.applicationInfo = applicationInfo;
    }

    public abstract void onExecuteFailed();

    public abstract void onCmdStarted();

    public abstract void onStdout(String line);

    public abstract void onCmdTerminated(int exitCode);

    /**
     * The command's words; a word in double quotes may hold spaces.
     */
    public static List<String> arguments(String command) {
        final List<String> words = new ArrayList<>();
        // A quoted run becomes one word without its quotes, and any other run of non-space
        // characters becomes one word. For example, "/a b/x" --c 1 gives [/a b/x, --c, 1]. Quotes
        // inside words are not escaped.
        final Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return words;
    }

    @Override
    public void run() {
        final Process process;
        try {
            ProcessBuilder builder = new ProcessBuilder(arguments(command));
            builder.directory(new File(applicationInfo.nativeLibraryDir));
            // Merging stderr into stdout means onStdout sees both streams, and a full stderr pipe
            // cannot block the process.
            builder.redirectErrorStream(true);
            process = builder.start();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Unable to execute {}", command, e);
            // When the process cannot start, onCmdTerminated is not called.
            onExecuteFailed();
            return;
        }
        onCmdStarted();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                onStdout(line);
            }
        } catch (IOException e) {
            LOGGER.debug("Output of {} ended", command, e);
        }
        int exitCode;
        // An interrupt destroys the process and the wait starts again, so onCmdTerminated always
        // runs after a successful start.
        while (true) {
            try {
                exitCode = process.waitFor();
                break;
            } catch (InterruptedException e) {
                process.destroy();
            }
        }
        onCmdTerminated(exitCode);
    }
}

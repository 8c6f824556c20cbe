// Stand-in for the host SDK (space.sdk.core): runs a shell command.
package space.sdk.core.utils;

import java.io.IOException;

public class CliUtil {

    /** Runs the command through sh and waits for it to end. */
    public static void exec(String command) throws IOException {
        Process process = new ProcessBuilder("sh", "-c", command).inheritIO().start();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

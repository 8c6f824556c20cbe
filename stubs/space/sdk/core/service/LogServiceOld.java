// Stand-in for the host SDK (space.sdk.core): the host's log.
package space.sdk.core.service;

import com.google.inject.Singleton;

import java.time.LocalDateTime;

@Singleton
public class LogServiceOld {

    /** Returns the line, for the caller to print. */
    public String info(String message) {
        return line("INFO", message);
    }

    /** Returns the line, for the caller to print. */
    public String error(String message) {
        return line("ERROR", message);
    }

    public void fatal(String message) {
        System.err.println(line("FATAL", message));
    }

    public void debug(String message) {
        System.out.println(line("DEBUG", message));
    }

    public void warning(String message) {
        System.err.println(line("WARNING", message));
    }

    public LogServiceOld getLogger() {
        return this;
    }

    private String line(String level, String message) {
        return "[" + LocalDateTime.now() + "] [" + level + "] " + message;
    }
}

// Stand-in for the host SDK (space.sdk.core): settings kept in the properties file that the
// system property space.sdk.config names (default rac.properties).
package space.sdk.core.service;

import com.google.inject.Singleton;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

@Singleton
public class ConfigService {

    private final Path file = Path.of(System.getProperty("space.sdk.config", "rac.properties"));

    private final Properties properties = new Properties();

    public ConfigService() {
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Sets the default unless a value is already stored. */
    public ConfigService setup(String key, String defaultValue) {
        properties.putIfAbsent(key, defaultValue);
        return this;
    }

    public void save() {
        try (Writer out = Files.newBufferedWriter(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getValue(String key) {
        return properties.getProperty(key);
    }

    public String getValue(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}

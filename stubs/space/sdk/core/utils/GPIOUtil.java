// Stand-in for the host SDK (space.sdk.core): reads a GPIO line as sysfs shows it, from
// gpio<pin>/value under the directory that the system property space.sdk.gpio names
// (default /sys/class/gpio). The board's GPIO itself is a device and is not rebuilt.
package space.sdk.core.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class GPIOUtil {

    /** The line's value, or -1 when it can't be read. */
    public static Integer gpioIntValue(int pin) {
        Path value = Path.of(System.getProperty("space.sdk.gpio", "/sys/class/gpio"), "gpio" + pin, "value");
        try {
            return Integer.valueOf(Files.readString(value).trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }
}

/*
 * Maps serial command names to one-byte codes and a route target, with lookups by received code or
 * by name, and getLabel formats a constant for display.
 */
package space.sdk.core.rac.entities.serial;

import fr.devnied.bitlib.BytesUtils;

/**
 * This class contains all the commands that can be sent over serial ports
 */
public enum SerialCommandTable {
    /**
     * Debug commands.
     */
    PING(null, (byte) 0x00, "ping"),
    /**
     * The two debug commands have a null route; the power and state commands route to "py".
     */
    REBOOT(null, (byte) 0xA1, "reboot"),

    /*
     * POWER COMMANDS.
     */
    RESET("py",(byte) 0xA2, "RESET"),
    POWERCYCLE("py", (byte) 0xA4, "PWRDOWN"),
    
    /*
     * State related Commands.
     */
    OPENCOVER("py", (byte) 0x31, "OPENCOVER");
    private byte value;
    private String name;
    /**
     * getValue widens the stored byte to short and commandId widens the same way, so (byte) 0xA1
     * still finds REBOOT; an unknown code returns null.
     */
    public static SerialCommandTable getCommandFromShort(byte commandId) {
        for (SerialCommandTable serialCommandTable : SerialCommandTable.values()) {
            if (serialCommandTable.getValue() == commandId) {
                return serialCommandTable;
            }
        }

        return null;
    }

    /**
     * Compares names case-insensitively, so "reset" finds RESET; an unknown or null name returns
     * null.
     */
    public static SerialCommandTable getShortFromCommand(String command) {
        for (SerialCommandTable serialCommandTable : SerialCommandTable.values()) {
            if (serialCommandTable.getName().equalsIgnoreCase(command)) {
                return serialCommandTable;
            }
        }

        return null;
    }

    private String[] argKeys = new String[]{};
    private String routeTo;

    SerialCommandTable(String routeTo, byte value, String name) {
        this.routeTo = routeTo;
        this.value = value;
        this.name = name;
    }

    SerialCommandTable(String routeTo, byte value, String name, String... args) {
        this.routeTo = routeTo;
        this.value = value;
        this.name = name;
        this.argKeys = args;
    }

    public short getValue() {
        return value;
    }

    /**
     * Enum constants are single shared instances, so these setters change the code or name for
     * every user of the table.
     */
    public void setValue(byte value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getArgKeys() {
        return argKeys;
    }

    public String getRouteTo() {
        return this.routeTo;
    }

    /**
     * The cast back to byte hands BytesUtils the original single byte rather than the widened
     * short.
     */
    public String getLabel() {
        return getName() + " [0x" + BytesUtils.bytesToString(new byte[]{(byte) getValue()}) + "]";
    }
}

package space.sdk.core.rac;

/**
 * The enum Rac error.
 */
public enum RacError {

    /**
     * Names are written through RacPlugin.setLastError into a 64-byte buffer. NO_MSG is set on
     * enable.
     */
    NO_MSG,         //no msg from lander.

    LP_D_BAD,       //lander data can not be parsed into strutt.
    LP_CHKS_BAD,    //lander data checksum check failed.

    CMD_D_BAD,      //command data can not be parsed.
    CMD_CHKS_BAD,   //check sum failed

    CMD_404         //command not found

}

/*
 * Immutable event reporting a change in IO state: the commander flag plus the usbSel and boardPos
 * values.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.entities.events.Event;

public class IoStateChangeEvent implements Event<IoStateChangeEvent> {

    /**
     * The defaults are always overwritten, because the only constructor sets all three fields.
     */
    private boolean isCommander = false;
    private int usbSel = -1;
    private int boardPos = -1;

    public IoStateChangeEvent(boolean isCommander, int usbSel, int boardPos) {
        this.isCommander = isCommander;
        this.usbSel = usbSel;
        this.boardPos = boardPos;
    }

    public boolean isCommander() {
        return this.isCommander;
    }

    public int getUsbSel(){
        return this.usbSel;
    }

    public int getBoardPos() {
        return this.boardPos;
    }
}

// Stand-in for the host SDK (space.sdk.core): a link the host reads from and writes to.
package space.sdk.core.entities.comm;

public abstract class CommAdapter {

    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract void write(byte[] bytes);
}

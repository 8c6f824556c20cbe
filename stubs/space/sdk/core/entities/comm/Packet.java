// Stand-in for the host SDK (space.sdk.core): a packet read from and written as text.
package space.sdk.core.entities.comm;

public interface Packet<T> {

    Packet<T> encode(String raw);

    String decode();
}

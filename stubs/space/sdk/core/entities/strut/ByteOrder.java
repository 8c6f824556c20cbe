// Stand-in for the host SDK (space.sdk.core): byte order of a binary structure.
package space.sdk.core.entities.strut;

public enum ByteOrder {
    BIG(java.nio.ByteOrder.BIG_ENDIAN),
    LITTLE(java.nio.ByteOrder.LITTLE_ENDIAN);

    final java.nio.ByteOrder order;

    ByteOrder(java.nio.ByteOrder order) {
        this.order = order;
    }
}

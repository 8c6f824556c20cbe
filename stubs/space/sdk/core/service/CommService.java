// Stand-in for the host SDK (space.sdk.core): the host's adapters and message handlers.
package space.sdk.core.service;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.entities.comm.MessageHandler;
import space.sdk.core.entities.comm.Packet;

@Singleton
public class CommService {

    private final List<CommAdapter> adapters = new CopyOnWriteArrayList<>();

    private final List<MessageHandler> handlers = new CopyOnWriteArrayList<>();

    public void register(CommAdapter adapter, boolean connect) {
        adapters.add(adapter);
        if (connect) {
            adapter.connect();
        }
    }

    public void registerHandler(MessageHandler handler) {
        handlers.add(handler);
    }

    public <T extends CommAdapter> T getAdapterOfType(Class<T> type) {
        for (CommAdapter adapter : adapters) {
            if (type.isInstance(adapter)) {
                return type.cast(adapter);
            }
        }
        return null;
    }

    /** Hands the packet to each handler; a handler's failure is logged and the next one still runs. */
    public void handle(Packet packet) {
        for (MessageHandler handler : handlers) {
            try {
                handler.route(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void route(Packet packet, Class<?> adapterType) {
        getAdapterOfType(adapterType.asSubclass(CommAdapter.class)).write(packet.decode().getBytes());
    }
}

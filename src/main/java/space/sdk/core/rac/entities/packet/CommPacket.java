/*
 * Base for packets that carry JSON: encode parses a raw string into the shared jsonObject, decode
 * serializes it back, and subclasses build on both. Two adapter fields record the link a packet
 * arrived on and where it should be routed.
 */
package space.sdk.core.rac.entities.packet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.apache.commons.lang3.exception.ExceptionUtils;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.entities.comm.Packet;
import space.sdk.core.service.LogServiceOld;

abstract public class CommPacket implements Packet<CommPacket> {

    protected JsonObject jsonObject = new JsonObject();

    protected CommAdapter recivedBy;

    protected CommAdapter routeTo;

    private final LogServiceOld ls = SpaceSDK.getInstance().getInjector().getInstance(LogServiceOld.class);

    @Override
    public Packet<CommPacket> encode(String raw) {
        // On a JsonParseException the error is logged and jsonObject keeps its earlier content, so
        // the same packet is still returned.
        try {
            jsonObject = JsonParser.parseString(raw).getAsJsonObject();
        } catch (JsonParseException e) {
            ls.fatal(ExceptionUtils.getStackTrace(e));
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String decode() {
        return jsonObject.toString();
    }

    public CommAdapter getRecivedBy() {
        return recivedBy;
    }

    public void setRecivedBy(CommAdapter recivedBy) {
        this.recivedBy = recivedBy;
    }

    public CommAdapter getRouteTo() {
        return routeTo;
    }

    public void setRouteTo(CommAdapter routeTo) {
        this.routeTo = routeTo;
    }
}

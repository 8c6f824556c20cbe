/*
 * Maps a command's JSON keys to public fields: encode parses raw text and then copies the keys
 * out, and decode rebuilds the JSON from the fields. Edits to the fields therefore reach the text
 * only through decode.
 */
package space.sdk.core.rac.entities.packet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import space.sdk.core.entities.comm.Packet;

public class CommandPacket extends CommPacket {

    public String to;

    public String from;

    public String id;

    public String cmd;

    public JsonElement data;

    @Override
    public Packet<CommPacket> encode(String raw) {

        super.encode(raw);

        // "to" may be JSON null and then becomes null; from, id and cmd must be present and hold
        // string values.
        to = jsonObject.get("to").isJsonNull() ? null : jsonObject.get("to").getAsString();
        from = jsonObject.get("from").getAsString();
        id = jsonObject.get("id").getAsString();
        cmd = jsonObject.get("cmd").getAsString();
        data = jsonObject.get("data");

        return this;
    }

    @Override
    public String decode() {
        jsonObject = new JsonObject();

        jsonObject.addProperty("to", to);
        jsonObject.addProperty("from", from);
        jsonObject.addProperty("id", id);
        jsonObject.addProperty("cmd", cmd);
        jsonObject.add("data", data);

        return super.decode();
    }

    public ReplyPacket generateReply(boolean success, String message) {
        ReplyPacket replyPacket = new ReplyPacket();

        replyPacket.orgin = this;
        replyPacket.success = success;
        replyPacket.message = message;

        // The reply starts from this command's own JSON; its encode then swaps to and from and
        // replaces cmd and data, which is why orgin and the result fields are set first.
        replyPacket.encode(this.decode());

        return replyPacket;
    }
}

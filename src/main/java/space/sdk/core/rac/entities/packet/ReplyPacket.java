/*
 * Builds a reply from a command: encode reads the command's JSON, sets cmd to "reply", swaps the
 * addresses taken from orgin, and puts success and message into data.
 */
package space.sdk.core.rac.entities.packet;

import com.google.gson.JsonObject;

import space.sdk.core.entities.comm.Packet;

public class ReplyPacket extends CommandPacket {

    public CommandPacket orgin;

    public boolean success;

    public String message;

    @Override
    public Packet<CommPacket> encode(String raw) {
        super.encode(raw);

        this.cmd = "reply";
        // orgin must be set before encode runs.
        this.from = orgin.to;
        this.to = orgin.from;

        JsonObject data = new JsonObject();
        data.addProperty("success", success);
        data.addProperty("message", message);

        this.data = data;

        return this;
    }
}

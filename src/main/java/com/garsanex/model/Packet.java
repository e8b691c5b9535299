/*
 * Reads one packet as a flag byte followed by exactly Protocol.PAYLOAD_LENGTH payload bytes,
 * overwriting the same buffer on each call.
 */
package com.garsanex.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class Packet {
    byte flags;
    byte[] payload = new byte[Protocol.PAYLOAD_LENGTH];
    
    public final boolean read(DataInputStream input) throws IOException{
        try {
            this.flags = input.readByte();
            input.readFully(this.payload);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any read failure, including a stream ending mid-payload, is printed and rethrown as a
        // bare IOException, so this never returns false.
        throw new IOException();
    }
}

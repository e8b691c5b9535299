package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The quote login body (type 2), in this order: clientId and clientToken (idLength bytes
 * each), blockCount (byte) and that many block ids (shorts), groupCount (byte) and that many
 * custom groups (Block), then sessionId (int), sessionKey (long), appVersion (long),
 * osVersion (int) and terminalType (int). Its length is 2 * idLength + 30 + 2 * blockCount
 * plus the groups, as buildRequest counts it.
 */
public class Body {
	public byte[] clientId = new byte[Protocol.idLength];
	public byte[] clientToken = new byte[Protocol.idLength];
	public byte blockCount;
	public short[] blockIds = new short[0];
	public byte groupCount;
	public Block[] groups = new Block[0];
	public int sessionId;
	public long sessionKey;
	public long appVersion;
	public int osVersion;
	public int terminalType;

	public void read(DataInputStream in) throws IOException {
		clientId = new byte[Protocol.idLength];
		in.readFully(clientId);
		clientToken = new byte[Protocol.idLength];
		in.readFully(clientToken);
		blockCount = in.readByte();
		blockIds = new short[blockCount & 0xff];
		for (int i = 0; i < blockIds.length; i++) {
			blockIds[i] = in.readShort();
		}
		groupCount = in.readByte();
		groups = new Block[groupCount & 0xff];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new Block();
			groups[i].read(in);
		}
		sessionId = in.readInt();
		sessionKey = in.readLong();
		appVersion = in.readLong();
		osVersion = in.readInt();
		terminalType = in.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		Callback.writeFixed(out, clientId, Protocol.idLength);
		Callback.writeFixed(out, clientToken, Protocol.idLength);
		int blocks = blockIds == null ? 0 : Math.min(blockCount & 0xff, blockIds.length);
		out.writeByte(blocks);
		for (int i = 0; i < blocks; i++) {
			out.writeShort(blockIds[i]);
		}
		int n = groups == null ? 0 : Math.min(groupCount & 0xff, groups.length);
		out.writeByte(n);
		for (int i = 0; i < n; i++) {
			groups[i].writeTo(out);
		}
		out.writeInt(sessionId);
		out.writeLong(sessionKey);
		out.writeLong(appVersion);
		out.writeInt(osVersion);
		out.writeInt(terminalType);
	}
}

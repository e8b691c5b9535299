package com.garsanex.model;

/**
 * One code of the type-51 subscription (ConditionCodesRequest): code[codeLength], market short.
 */
public class RequestItem {

	public byte[] code = new byte[Protocol.codeLength];
	public short market;

	public RequestItem() {
	}
}

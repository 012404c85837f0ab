/*
 * Carries one published frame: its raw bytes, the time in milliseconds when it was published, and
 * the FrameBuffer that created it.
 */
package com.ellaza.hamster.core;

/**
 * 帧数据
 */
public class Frame {

	final FrameBuffer owner;
	
	private long timestamp;
	private byte[] data;

	public Frame(FrameBuffer owner, long timestamp, byte[] data) {
		this.owner = owner;
		this.timestamp = timestamp;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public long getTimestamp() {
		return timestamp;
	}
}

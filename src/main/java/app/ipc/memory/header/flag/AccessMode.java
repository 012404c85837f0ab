/*
 * Maps each access state to the byte stored in the header; getFlag gives the byte to write, 0 for
 * CAN_WRITE and 1 for CAN_READ.
 */
package app.ipc.memory.header.flag;

/**
 * The first byte of a shared-memory header: who may touch the frame behind it. The writer puts a
 * frame in only while the flag says CAN_WRITE and then sets CAN_READ; the reader takes the frame
 * and sets CAN_WRITE again.
 */
public enum AccessMode {
    CAN_WRITE((byte) 0),
    CAN_READ((byte) 1);

    private final byte flag;

    AccessMode(byte flag) {
        this.flag = flag;
    }

    public byte getFlag() {
        return flag;
    }
}

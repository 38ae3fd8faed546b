/*
 * Frames a payload for a local push as a fixed 4-byte prefix whose fourth byte is the payload
 * length, then the payload, then a fixed 3-byte suffix.
 */
package fentania.android.buletooth;

public class ECISendLocalData {
    public byte[] encode(byte[] data) {
        byte[] body = new byte[data.length + 7];
        body[0] = 0x0a;
        body[1] = 0;
        body[2] = 0x12;
        body[3] = (byte) data.length;
        System.arraycopy(data, 0, body, 4, data.length);
        body[body.length - 3] = (byte) (0x18);
        body[body.length - 2] = (byte) 0x91;
        body[body.length - 1] = (byte) (0x4e);
        return body;
    }
}

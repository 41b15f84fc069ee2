package unnamed;

import okio.ByteString;

public final class RawMessage {

    /**
     * Length of the whole received message, header included.
     */
    public final int size;

    public final byte[] bytes;

    public RawMessage(ByteString message) {
        this.bytes = message.toByteArray();
        this.size = bytes.length;
    }
}

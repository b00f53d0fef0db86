package unnamed;

/**
 * Holds a block of raw bytes.
 */
public final class ByteBlock extends ImageFetcher {
    public final byte[] data;

    /**
     * Stored as passed, so later changes to the caller's array show through.
     */
    public ByteBlock(byte[] data) {
        this.data = data;
    }
}

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Holds a resource's bytes and makes a copy with one byte overwritten after certain two-byte
 * prefixes.
 */
public final class PatchedByteStream {

    public PatchedByteStream(byte[] source) {
        this.source = source;
    }

    // Copies the source, overwriting the byte that follows each 0xB0-0xBF byte and a 7 with the given value.
    public final boolean transcode(int resourceId) {
        position = 0;

        if (this.source == null) {
            return false;
        }

        // The last byte is never examined for a prefix; it is copied as it is after the loop.
        int srcLength = this.source.length - 1;

        try {
            buffer = new byte[this.source.length];
        } catch (Exception e) {
            buffer = null;

            return false;
        }

        try {
            while (position < srcLength) {
                byte value = this.source[position];
                buffer[position++] = value;

                int valueI = value < 0 ? value + 256 : value;

                if (valueI - 176 < 16 && valueI - 176 >= 0) {
                    value = this.source[position];
                    buffer[position++] = value;

                    // The inserted byte takes the place of the source byte at that position; a
                    // negative resourceId is written as 0.
                    if (position < srcLength && value == 7) {
                        buffer[position++] = (byte) (resourceId < 0 ? 0 : resourceId);
                    }
                }
            }
            if (position == srcLength) {
                buffer[position] = this.source[position];
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    public final InputStream openStream() {
        // Valid only after transcode returns true; before that buffer may be null.
        return new ByteArrayInputStream(buffer);
    }

    public byte[] source;
    public byte[] buffer;
    public int position;

}

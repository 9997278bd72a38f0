/*
 * Naming reference address that carries an opaque byte payload. Both constructors copy the bytes
 * into a private buffer, so later changes to the caller's array do not leak in, and getContent
 * hands that buffer out directly. Equality needs the same address type and identical bytes; the
 * hash adds the type's hash to each signed byte value; toString prints the type and at most the
 * first 32 bytes in hex.
 */
package android.javax.naming;

public class BinaryRefAddr extends RefAddr {

    private static final long serialVersionUID = -3415254970957330361L;

    private byte[] buf = null;

    public BinaryRefAddr(String addrType, byte[] addr) {
        // A null addr fails here with NullPointerException from reading its length.
        this(addrType, addr, 0, addr.length);
    }

    public BinaryRefAddr(String addrType, byte[] addr, int offset, int length) {
        super(addrType);
        buf = new byte[length];
        // offset and length must stay inside addr, otherwise arraycopy throws
        // IndexOutOfBoundsException; length 0 gives an empty buffer.
        System.arraycopy(addr, offset, buf, 0, length);
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof BinaryRefAddr)) {
            return false;
        }
        BinaryRefAddr ref = (BinaryRefAddr) o;
        // compareTo requires both address types to be non-null; equal types alone are not enough,
        // the bytes must also match.
        if (addrType.compareTo(ref.addrType) == 0) {
            if (buf == null && ref.buf == null) {
                return true;
            }
            // Arrays of different lengths are unequal without comparing contents.
            if (buf != null && ref.buf != null && buf.length == ref.buf.length) {
                for (int i = 0; i < buf.length; i++) {
                    if (buf[i] != ref.buf[i]) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public Object getContent() {
        return buf;
    }

    public int hashCode() {
        int code = addrType.hashCode();
        for (int i = 0; i < buf.length; i++) {
            // Bytes are added as signed values, so type hash 10 with bytes {1, -1} yields 10.
            code += buf[i];
        }
        return code;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("Address Type: ");
        buffer.append(addrType);
        buffer.append("\n");
        buffer.append("AddressContents: ");
        for (int i = 0; i < buf.length && i < 32; i++) {
            // toHexString sign-extends negative bytes, so byte -1 prints as ffffffff and 15 prints
            // as f.
            String s = Integer.toHexString(buf[i]);
            buffer.append(s + " ");

        }
        // The ellipsis is added whenever the buffer holds 32 or more bytes.
        if (buf.length >= 32) {
            buffer.append(" ...\n");
        }
        return buffer.toString();
    }
}

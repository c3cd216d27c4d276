/*
 * Encrypts or decrypts a byte array by XORing it with keystream blocks from
 * Salsa20Impl.crypto_core. The same call serves both directions.
 */
package net.qualelio.openvpn.client.config;

/**
 * Salsa20 stream cipher; see {@link Salsa20Impl} for the core function.
 */
public class Salsa20 {

    public final byte[] nounce;
    public final byte[] key;

    public Salsa20(byte[] nounce, byte[] key) {
        this.nounce = nounce;
        this.key = key;
    }

    /**
     * Requires a nonce of at least 8 bytes, otherwise the copy throws
     * ArrayIndexOutOfBoundsException. An empty message returns an empty array before the nonce is
     * read.
     */
    public byte[] crypt(final byte[] message) {
        int mpos = 0;
        int cpos = 0;
        byte[] output = new byte[message.length];
        int bytes = message.length;
        byte[] n = this.nounce;
        byte[] input = new byte[16];
        byte[] block = new byte[64];
        int u;

        if (bytes == 0) return output;

        // The 16-byte input holds the nonce in bytes 0–7 and a block counter in bytes 8–15,
        // starting at zero.
        for (int i = 0; i < 8; ++i)
            input[i] = n[i + 0];
        for (int i = 8; i < 16; ++i)
            input[i] = 0;

        while (bytes >= 64) {
            Salsa20Impl.crypto_core(block, input, this.key, Salsa20Impl.sigma);
            for (int i = 0; i < 64; ++i)
                output[cpos + i] = (byte) (message[mpos + i] ^ block[i]);
            // Increments the counter little-endian with carry. If byte 8 is 0xff, it becomes 0x00
            // and byte 9 gains 1.
            u = 1;
            for (int i = 8; i < 16; ++i) {
                u += ((int) input[i]) & 0xff;
                input[i] = (byte) u;
                u >>>= 8;
            }
            bytes -= 64;
            cpos += 64;
            mpos += 64;
        }
        // A trailing partial block uses only its first bytes; a 70-byte message XORs 6 bytes of
        // the second block.
        if (bytes != 0) {
            Salsa20Impl.crypto_core(block, input, this.key, Salsa20Impl.sigma);
            for (int i = 0; i < bytes; ++i)
                output[cpos + i] = (byte) (message[mpos + i] ^ block[i]);
        }
        return output;
    }
}

package net.qualelio.openvpn.client.config;

/**
 * The Salsa20 core: hashes a 16-byte input block with a 32-byte key into 64 bytes of keystream.
 */
public final class Salsa20Impl {
    /**
     * The Salsa20 constant for 32-byte keys.
     */
    public static final byte[] sigma = {'e', 'x', 'p', 'a', 'n', 'd', ' ', '3', '2', '-', 'b', 'y', 't', 'e', ' ', 'k'};

    private Salsa20Impl() {
    }

    private static int load(byte[] b, int offset) {
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
    }

    /**
     * Writes the 64-byte block for the 16-byte input (nonce and counter) to out.
     */
    public static void crypto_core(byte[] out, byte[] in, byte[] key, byte[] constant) {
        final int[] j = new int[16];
        for (int i = 0; i < 4; i++) {
            j[5 * i] = load(constant, 4 * i);
            j[1 + i] = load(key, 4 * i);
            j[6 + i] = load(in, 4 * i);
            j[11 + i] = load(key, 16 + 4 * i);
        }
        final int[] x = j.clone();
        for (int round = 0; round < 20; round += 2) {
            // column round, then row round
            quarter(x, 0, 4, 8, 12);
            quarter(x, 5, 9, 13, 1);
            quarter(x, 10, 14, 2, 6);
            quarter(x, 15, 3, 7, 11);
            quarter(x, 0, 1, 2, 3);
            quarter(x, 5, 6, 7, 4);
            quarter(x, 10, 11, 8, 9);
            quarter(x, 15, 12, 13, 14);
        }
        for (int i = 0; i < 16; i++) {
            final int v = x[i] + j[i];
            out[4 * i] = (byte) v;
            out[4 * i + 1] = (byte) (v >>> 8);
            out[4 * i + 2] = (byte) (v >>> 16);
            out[4 * i + 3] = (byte) (v >>> 24);
        }
    }

    private static void quarter(int[] x, int a, int b, int c, int d) {
        x[b] ^= Integer.rotateLeft(x[a] + x[d], 7);
        x[c] ^= Integer.rotateLeft(x[b] + x[a], 9);
        x[d] ^= Integer.rotateLeft(x[c] + x[b], 13);
        x[a] ^= Integer.rotateLeft(x[d] + x[c], 18);
    }
}

package net.qualelio.openvpn.client.config;

import java.math.BigInteger;

/**
 * Stand-in for the vendored TweetNaCl port (outside code that no registry serves): only the
 * low-level Ed25519 and SHA-512 pieces that URLConnections calls to verify a signature.
 * Field elements are 16 signed limbs of 16 bits; points are {X, Y, Z, T} in extended coordinates.
 */
public final class TweetNaclFast {
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));

    public static final long[] gf0 = new long[16];
    public static final long[] gf1 = limbs(BigInteger.ONE);
    /** The curve constant d = -121665/121666. */
    public static final long[] D;
    /** A square root of -1. */
    public static final long[] I;
    /** The base point. */
    public static final long[] X;
    public static final long[] Y;
    /** The group order, one byte a limb, little-endian. */
    public static final long[] L = new long[32];
    private static final long[] D2;

    static {
        final BigInteger d = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
        final BigInteger i = BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
        final BigInteger y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
        final BigInteger y2 = y.multiply(y);
        final BigInteger xx = y2.subtract(BigInteger.ONE).multiply(d.multiply(y2).add(BigInteger.ONE).modInverse(P)).mod(P);
        BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).subtract(xx).mod(P).equals(BigInteger.ZERO)) {
            x = x.multiply(i).mod(P);
        }
        if (x.testBit(0)) {
            x = P.subtract(x);
        }
        D = limbs(d);
        D2 = limbs(d.shiftLeft(1).mod(P));
        I = limbs(i);
        X = limbs(x);
        Y = limbs(y);
        final BigInteger order = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
        for (int k = 0; k < 32; k++) {
            L[k] = order.shiftRight(8 * k).intValue() & 0xff;
        }
    }

    private TweetNaclFast() {
    }

    private static long[] limbs(BigInteger value) {
        final long[] o = new long[16];
        for (int k = 0; k < 16; k++) {
            o[k] = value.shiftRight(16 * k).intValue() & 0xffff;
        }
        return o;
    }

    public static void set25519(long[] r, long[] a) {
        System.arraycopy(a, 0, r, 0, 16);
    }

    public static void A(long[] o, long[] a, long[] b) {
        for (int k = 0; k < 16; k++) {
            o[k] = a[k] + b[k];
        }
    }

    public static void Z(long[] o, long[] a, long[] b) {
        for (int k = 0; k < 16; k++) {
            o[k] = a[k] - b[k];
        }
    }

    /** o = a * b; o may be a or b. */
    public static void M(long[] o, long[] a, long[] b) {
        final long[] t = new long[31];
        for (int k = 0; k < 16; k++) {
            for (int j = 0; j < 16; j++) {
                t[k + j] += a[k] * b[j];
            }
        }
        // 2^256 is 38 modulo p
        for (int k = 0; k < 15; k++) {
            t[k] += 38 * t[k + 16];
        }
        System.arraycopy(t, 0, o, 0, 16);
        carry(o);
        carry(o);
    }

    /** Brings every limb into 0..65535, folding the top carry back in as 38 per 2^256. */
    private static void carry(long[] o) {
        for (int k = 0; k < 16; k++) {
            final long c = o[k] >> 16;
            o[k] -= c << 16;
            if (k < 15) {
                o[k + 1] += c;
            } else {
                o[0] += 38 * c;
            }
        }
    }

    /** The canonical little-endian encoding of n modulo p. */
    public static void pack25519(byte[] o, long[] n) {
        final long[] t = n.clone();
        carry(t);
        carry(t);
        carry(t);
        for (int pass = 0; pass < 2; pass++) {
            // t - p, kept only when it does not go negative
            final long[] m = new long[16];
            m[0] = t[0] - 0xffed;
            for (int k = 1; k < 16; k++) {
                final long limit = k == 15 ? 0x7fff : 0xffff;
                m[k] = t[k] - limit - ((m[k - 1] >> 16) & 1);
                m[k - 1] &= 0xffff;
            }
            if ((m[15] >> 16) == 0) {
                m[15] &= 0xffff;
                System.arraycopy(m, 0, t, 0, 16);
            }
        }
        for (int k = 0; k < 16; k++) {
            o[2 * k] = (byte) t[k];
            o[2 * k + 1] = (byte) (t[k] >> 8);
        }
    }

    /** 0 when the first 32 bytes of x and y match, -1 otherwise. */
    public static int crypto_verify_32(byte[] x, byte[] y) {
        int diff = 0;
        for (int k = 0; k < 32; k++) {
            diff |= x[k] ^ y[k];
        }
        return diff == 0 ? 0 : -1;
    }

    /** p = p + q on the twisted Edwards curve. */
    public static void add(long[][] p, long[][] q) {
        final long[] a = new long[16], b = new long[16], c = new long[16], d = new long[16];
        final long[] e = new long[16], f = new long[16], g = new long[16], h = new long[16], t = new long[16];
        Z(a, p[1], p[0]);
        Z(t, q[1], q[0]);
        M(a, a, t);
        A(b, p[0], p[1]);
        A(t, q[0], q[1]);
        M(b, b, t);
        M(c, p[3], q[3]);
        M(c, c, D2);
        M(d, p[2], q[2]);
        A(d, d, d);
        Z(e, b, a);
        Z(f, d, c);
        A(g, d, c);
        A(h, b, a);
        M(p[0], e, f);
        M(p[1], h, g);
        M(p[2], g, f);
        M(p[3], e, h);
    }

    /** p = s * q, with the 32-byte little-endian scalar s starting at offset. */
    public static void scalarmult(long[][] p, long[][] q, byte[] s, int offset) {
        final long[][] base = new long[4][16];
        for (int k = 0; k < 4; k++) {
            set25519(base[k], q[k]);
        }
        set25519(p[0], gf0);
        set25519(p[1], gf1);
        set25519(p[2], gf1);
        set25519(p[3], gf0);
        for (int bit = 255; bit >= 0; bit--) {
            add(p, p);
            if (((s[offset + (bit >> 3)] >> (bit & 7)) & 1) != 0) {
                add(p, base);
            }
        }
    }

    /** Writes u big-endian at x[i..i+7]. */
    public static void ts64(byte[] x, int i, long u) {
        for (int k = 7; k >= 0; k--) {
            x[i + k] = (byte) u;
            u >>>= 8;
        }
    }

    private static final long[] K = new long[80];

    static {
        // The SHA-512 round constants: the first 64 bits of the fractional parts of the cube
        // roots of the first 80 primes.
        int found = 0;
        for (int candidate = 2; found < 80; candidate++) {
            if (BigInteger.valueOf(candidate).isProbablePrime(30)) {
                final java.math.BigDecimal root = cubeRoot(candidate);
                K[found++] = root.subtract(new java.math.BigDecimal(root.toBigInteger()))
                        .multiply(new java.math.BigDecimal(BigInteger.ONE.shiftLeft(64))).toBigInteger().longValue();
            }
        }
    }

    private static java.math.BigDecimal cubeRoot(int n) {
        final java.math.MathContext mc = new java.math.MathContext(60);
        final java.math.BigDecimal value = java.math.BigDecimal.valueOf(n);
        java.math.BigDecimal x = java.math.BigDecimal.valueOf(Math.cbrt(n));
        for (int k = 0; k < 8; k++) {
            x = x.subtract(x.pow(3, mc).subtract(value, mc).divide(x.pow(2, mc).multiply(java.math.BigDecimal.valueOf(3)), mc), mc);
        }
        return x;
    }

    /**
     * Runs the SHA-512 compression over the whole 128-byte blocks of the first n bytes of m.
     * The state is kept as high (hh) and low (hl) 32-bit halves. Returns n modulo 128.
     */
    public static int crypto_hashblocks_hl(int[] hh, int[] hl, byte[] m, int n) {
        final long[] h = new long[8];
        for (int k = 0; k < 8; k++) {
            h[k] = ((long) hh[k] << 32) | (hl[k] & 0xffffffffL);
        }
        final long[] w = new long[80];
        for (int pos = 0; pos + 128 <= n; pos += 128) {
            for (int k = 0; k < 16; k++) {
                long v = 0;
                for (int j = 0; j < 8; j++) {
                    v = (v << 8) | (m[pos + 8 * k + j] & 0xff);
                }
                w[k] = v;
            }
            for (int k = 16; k < 80; k++) {
                final long s0 = Long.rotateRight(w[k - 15], 1) ^ Long.rotateRight(w[k - 15], 8) ^ (w[k - 15] >>> 7);
                final long s1 = Long.rotateRight(w[k - 2], 19) ^ Long.rotateRight(w[k - 2], 61) ^ (w[k - 2] >>> 6);
                w[k] = w[k - 16] + s0 + w[k - 7] + s1;
            }
            long a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], hv = h[7];
            for (int k = 0; k < 80; k++) {
                final long t1 = hv + (Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41))
                        + ((e & f) ^ (~e & g)) + K[k] + w[k];
                final long t2 = (Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39))
                        + ((a & b) ^ (a & c) ^ (b & c));
                hv = g;
                g = f;
                f = e;
                e = d + t1;
                d = c;
                c = b;
                b = a;
                a = t1 + t2;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
            h[4] += e;
            h[5] += f;
            h[6] += g;
            h[7] += hv;
        }
        for (int k = 0; k < 8; k++) {
            hh[k] = (int) (h[k] >>> 32);
            hl[k] = (int) h[k];
        }
        return n % 128;
    }
}

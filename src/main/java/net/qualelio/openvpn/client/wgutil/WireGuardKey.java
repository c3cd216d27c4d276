/*
 * Wraps one WireGuard key as base64 text and converts it to 64 lowercase hex characters.
 * getBase64KeyInHex decodes the text four characters at a time with decodeBase64 and gathers every
 * invalid-character or padding error into one flag. It checks that flag only after all bytes are
 * decoded. The hex digits are computed with arithmetic rather than a lookup table.
 */
package net.qualelio.openvpn.client.wgutil;

// Data class holding a single Wireguard Key
public final class WireGuardKey {

    public final String base64Key;

    public WireGuardKey(String key){
        this.base64Key = key;
    }

    // Branch-free decoding of four base64 characters into 24 bits; an invalid character makes the result negative
    public static int decodeBase64(char [] src, int offs){
        int val = 0;
        for(int i = 0;i < 4;++i){
            final char c = src[i+offs];

            // Starts at -1, and only the one range mask matching a valid character adds its
            // offset: 'C' (67) adds 67-64=3, giving 2. An ASCII character outside the alphabet
            // leaves -1.
            int base64_char_val = -1;

            // A-Z
            base64_char_val += ((((64 - c) & (c - 91)) >>> 8) & (c - 64));

            // a-z
            base64_char_val += ((((96 - c) & (c - 123)) >>> 8) & (c - 70));

            // 0-9
            base64_char_val += ((((47 - c) & (c - 58)) >>> 8) & (c + 5));

            // +
            base64_char_val += ((((42 - c) & (c - 44)) >>> 8) & 63);

            // /
            base64_char_val += ((((c - 48) & (46 - c)) >>> 8) & 64);

            // The first character lands in bits 23..18 and the fourth in bits 5..0; a -1 shifted
            // left still sets bit 31, so any invalid character makes the whole result negative.
            val |= (base64_char_val << 18-i*6 );
        }

        return val;
    }


    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WireGuardKey that = (WireGuardKey) o;
        return base64Key.equals(that.base64Key);
    }

    public final String getBase64KeyInHex() throws WireGuardException {
        char[] in = base64Key.toCharArray();

        // Only the 44-character form ending in '=' (32 bytes) is accepted; anything else goes
        // straight to the exception at the end.
        if(in.length == 44 && in[43] == '=') {

            final int base64_len = 44;
            final int base64_partition = base64_len/4;
            final int key_len = 32;
            final int hex_len = key_len * 2;

            // Decode base64
            int checkint = 0;

            byte[] key = new byte[key_len];

            // Ten full groups give bytes 0..29; the eleventh group holds the padding and is
            // handled below.
            for(int i = 0;i < base64_partition-1;++i){
                int decodetmp = decodeBase64(in, i*4);
                // Keeps only the sign bit, so checkint turns nonzero if any group had an invalid
                // character.
                checkint |= decodetmp >>> 31;

                // Add bytes to key
                key[i*3+0] = (byte)((decodetmp >>> 16) & 0xFF);
                key[i*3+1] = (byte)((decodetmp >>> 8) & 0xFF);
                key[i*3+2] = (byte)((decodetmp ) & 0xFF);
            }

            char[] lastsequenz = new char[4];
            lastsequenz[0] = in[(base64_partition-1)*4+0];
            lastsequenz[1] = in[(base64_partition-1)*4+1];
            lastsequenz[2] = in[(base64_partition-1)*4+2];

            // '=' is not in the alphabet, so it is replaced by 'A' (value 0) to decode the last
            // group.
            lastsequenz[3] = 'A';


            int tmpint = decodeBase64(lastsequenz, 0);
            checkint |= tmpint >>> 31;
            // The low byte must be zero: it holds the bottom two bits of the 43rd character, which
            // a canonical 32-byte key leaves clear.
            checkint |= (tmpint) & 0x000000FF;

            // Add last key bytes
            key[(base64_partition-1)*3 +0] = (byte)((tmpint >>> 16) & 0xFF);
            key[(base64_partition-1)*3 +1] = (byte)((tmpint >>> 8) & 0xFF);

            if(checkint != 0)
                throw new WireGuardException("key-conversion-from-base64-error");

            // Decode bytes to hex
            final char[] hex = new char[hex_len];

            for(int i = 0;i < key_len; ++i) {
                int inc = 0;
                inc = (key[i] >> 4) & 0xF;

                // 'W' is 'a' minus 10, so nibbles 10..15 map to 'a'..'f'; for 0..9 the shift
                // yields all ones and the mask subtracts 39, landing on '0'..'9'. For example, 3
                // gives '3' and 11 gives 'b'.
                hex[i * 2 + 0] = (char) (inc + 'W' + ((((inc - 10) >> 8) & ~(('a' - ('0' + 10)) - 1))));

                inc = key[i] & 0xF;

                hex[i * 2 + 1] = (char) (inc + 'W' + ((((inc - 10) >> 8) & ~(('a' - ('0' + 10)) - 1))));
            }

            return new String(hex);
        }

        throw new WireGuardException("key-conversion-from-base64-error");
    }
}

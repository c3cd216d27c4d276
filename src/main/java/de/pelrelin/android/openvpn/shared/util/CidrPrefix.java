/*
 * Represents an IPv4 prefix as a dotted address string plus a prefix length, converting addresses
 * to 32-bit values held in a long for masking, comparison and hashing. Prefixes are built from
 * "a.b.c.d/n" text, either normalised so host bits are cleared or kept as written, or from an
 * address plus a dotted netmask. Equality, hashing and ordering all use the numeric address, so
 * different spellings of one address match. Ordering puts shorter prefixes first.
 */
package de.pelrelin.android.openvpn.shared.util;

import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public final class CidrPrefix
    implements Comparable
{

    public String address;
    public int length;

    public CidrPrefix(String address, int length)
    {
        this.address = address;
        this.length = length;
    }

    // Derives the prefix length from a dotted netmask; a non-contiguous mask yields /32.
    public CidrPrefix(String address, String mask)
    {
        this.address = address;
        long longMask = asLong(mask) + 0x100000000L;
        int zeroBits = 0;
        for(; (longMask & 1L) == 0L; longMask >>= 1)
            zeroBits++;
        if(longMask != 0x1ffffffffL >> zeroBits)
            length = 32;
        else
            length = 32 - zeroBits;
    }

    public static CidrPrefix parseCidr(String cidr)
    {
        String elements[] = cidr.split("/");
        if(elements.length != 2)
        {
            throw new IllegalArgumentException("No slash found");
        } else
        {
            String address = elements[0];
            int length = Integer.parseInt(elements[1]);
            return createCidrPrefix(length, address);
        }
    }

    /**
     * Parses the same way as parseCidr but keeps the host bits as written.
     */
    public static CidrPrefix parseNotNormalizedCidr(String cidr)
    {
        String elements[] = cidr.split("/");
        if(elements.length != 2)
            throw new IllegalArgumentException("No slash found");
        String address = elements[0];
        int length = Integer.parseInt(elements[1]);
        return new CidrPrefix(address, length);
    }

    public static CidrPrefix createCidrPrefix(int length, String address)
    {
        CidrPrefix cidrPrefix = new CidrPrefix(address, length);
        cidrPrefix.normalise();
        return cidrPrefix;
    }

    /**
     * Expects four dot-separated decimal parts. The first is parsed as a long so that shifting it
     * by 24 stays positive for values of 128 and up; the lower parts still fit in an int after
     * their shifts.
     */
    public static long asLong(String ipAddress)
    {
        String elements[] = ipAddress.split("\\.");
        long longIp = Long.parseLong(elements[0]) << 24;
        longIp += Integer.parseInt(elements[1]) << 16;
        longIp += Integer.parseInt(elements[2]) << 8;
        longIp += Integer.parseInt(elements[3]);
        return longIp;
    }

    /**
     * Reverses asLong for values below 2^32, emitting the highest byte first.
     */
    public static String show(long longIp)
    {
        String BYTE_MASK_FORMAT = "%s.%s.%s.%s";
        long firstByteMask = 0xff000000;
        long secondByteMask = 0xff0000;
        long thirdByteMask = 0xff00;
        long fourthByteMask = 0xff;
        long secondByte = (longIp & secondByteMask) >> 16;
        long thirdByte = (longIp & thirdByteMask) >> 8;
        long fourthByte = longIp & fourthByteMask;
        long firstByte = (longIp & firstByteMask) >> 24;
        return String.format(Locale.ROOT, BYTE_MASK_FORMAT, new Object[] {
            Long.valueOf(firstByte), Long.valueOf(secondByte), Long.valueOf(thirdByte), Long.valueOf(fourthByte)
        });
    }

    public final void normalise()
    {
        long longAddress = asLong(address);
        // The shift also sets bits above 32, but the address never has them, so the AND is
        // unaffected; length 0 shifts by 32 and clears every address bit, giving 0.0.0.0.
        long longMask = 0xffffffffL << 32 - length;
        long longNetwork = longMask & longAddress;
        // The string is replaced only when host bits were set, so an address that is already a
        // network address keeps its original spelling.
        if(longNetwork != longAddress)
            address = show(longNetwork);
    }

    public static long maskFor(int length)
    {
        // Clipped to 32 bits: length 24 gives 0xFFFFFF00 and length 0 gives 0.
        return 0xffffffffL & 0xffffffffL << 32 - length;
    }

    public final boolean equals(Object that)
    {
        if(this == that)
            return true;
        if(that == null || getClass() != that.getClass())
            return false;
        CidrPrefix cidrPrefix = (CidrPrefix)that;
        if(length != cidrPrefix.length)
            return false;
        // Compares numeric values, so differently written strings for the same address are equal;
        // hashCode also hashes the numeric value, which keeps the two consistent.
        return asLong(address) == asLong(cidrPrefix.address);
    }

    public final boolean contains(CidrPrefix that)
    {
        if(length > that.length)
            return false;
        long longMask = maskFor(length);
        long longNetwork = asLong(address) & longMask;
        long thatNetwork = asLong(that.address) & longMask;
        return longNetwork == thatNetwork;
    }

    public final int hashCode()
    {
        long longAddress = address == null ? 0L : asLong(address);
        int result = (int)(longAddress ^ (longAddress >>> 32));
        result = 31 * result + length;
        return result;
    }

    public final String toString()
    {
        return String.format(Locale.ROOT, "%s/%d", new Object[] {
            address, Integer.valueOf(length)
        });
    }

    public final String maskDotForm()
    {
        // Length 24 renders as 255.255.255.0.
        return InetAddresses.toAddrString(maskAddress(length));
    }

    private Inet4Address maskAddress(int prefixLength)
    {
        int mask = (int)maskFor(prefixLength);
        byte address[] = new byte[4];
        address[0] = (byte)(mask >> 24);
        address[1] = (byte)(mask >> 16);
        address[2] = (byte)(mask >> 8);
        address[3] = (byte)(mask >> 0);
        try
        {
            return (Inet4Address)InetAddress.getByAddress(address);
        }
        catch(UnknownHostException e)
        {
            // getByAddress fails only for a wrong array length, and this array always has four
            // bytes.
            throw new AssertionError(e);
        }
    }

    public final int compareTo(Object obj)
    {
        CidrPrefix that = (CidrPrefix)obj;
        // Orders by length first, then by numeric address, and returns 0 only when both match;
        // this agrees with equals, as the TreeSet in CidrPrefixes needs.
        if(length <= that.length)
        {
            if(length < that.length)
                return -1;
            if(asLong(address) < asLong(that.address))
                return -1;
            if(asLong(address) != asLong(that.address))
                return 1;
            return 0;
        } else
        {
            return 1;
        }
    }
}

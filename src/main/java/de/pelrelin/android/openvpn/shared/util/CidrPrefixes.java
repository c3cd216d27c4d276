/*
 * Keeps a sorted set of IPv4 prefixes, shorter ones first and then by address. It exposes the set
 * read-only through iteration and can drop prefixes covered by a broader one.
 */
package de.pelrelin.android.openvpn.shared.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

public final class CidrPrefixes
    implements Iterable<CidrPrefix>
{

    /**
     * Ordered by CidrPrefix.compareTo, so entries with equal length and numeric address collapse
     * into one. The constructor leaves this field null, so it must be assigned before iterator,
     * coalesce or toString is called.
     */
    public TreeSet<CidrPrefix> routes;

    public CidrPrefixes()
    {
    }

    public final Iterator<CidrPrefix> iterator()
    {
        return Collections.unmodifiableCollection(routes).iterator();
    }

    // Removes every other route that is covered by the given prefix.
    public final void coalesce(CidrPrefix sourceCidrPrefix)
    {
        Iterator iterator = routes.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            CidrPrefix targetCidrPrefix = (CidrPrefix)iterator.next();
            if(!sourceCidrPrefix.equals(targetCidrPrefix) && sourceCidrPrefix.contains(targetCidrPrefix))
                iterator.remove();
        } while(true);
    }

    public final String toString()
    {
        return routes.toString();
    }
}

/*
 * Holds only a public static SLF4J logger named after this class.
 */
package de.pelrelin.android.openvpn.shared.util.apilevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApiLevelLoader
{
    public static final Logger LOGGER = LoggerFactory.getLogger(ApiLevelLoader.class);
}

/*
 * Holds only a shared SLF4J logger named after this class and declares no other members.
 */
package net.qualelio.openvpn.client.migration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MigrationLegacyService {
    public static final Logger LOGGER = LoggerFactory.getLogger(MigrationLegacyService.class);

}

package net.qualelio.openvpn.client.config.hostnameresolvers;

/**
 * Where the addresses of an IP pool come from; the pools print these names.
 */
public enum IpPoolType {
    LOCAL_LOOKUP,
    POOL_LIST,
    STATIC_IP,
    DEDICATED_STATIC_IP,
    PINNED_STATIC_IP
}

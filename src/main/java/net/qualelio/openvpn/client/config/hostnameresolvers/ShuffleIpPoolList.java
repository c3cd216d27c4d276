/*
 * Shuffles each child first and then randomizes the children's order, so getFirstIp tries them in
 * a random sequence.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;

import androidx.annotation.NonNull;

import java.util.Collections;

public final class ShuffleIpPoolList extends IpPoolList {
    @NonNull
    @Override
    public String prettyPrint() {
        return "Shuffle " + super.prettyPrint();
    }

    @Override
    public void shuffleIps() {
        super.shuffleIps();
        Collections.shuffle(ipPoolList);
    }
}

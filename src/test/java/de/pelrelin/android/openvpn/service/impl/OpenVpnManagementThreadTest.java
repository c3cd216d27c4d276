/*
 * Feeds management-interface lines to OpenVpnManagementThread.handleLine one at a time and checks
 * two results. The first is what the thread writes back, collected in a byte stream set as its
 * out. The second is what it passes to a recording life-cycle handler. JUnit builds a new instance
 * per test, so the handler and stream start empty each time.
 */
package de.pelrelin.android.openvpn.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.LocalSocket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.api14.models.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnManagementThreadTest {

    /** Records what the management thread hands to the life-cycle handlers. */
    static final class Handlers extends AbstractOpenVpnLifeCycleHandler {
        /**
         * Every callback is recorded as text in call order, so a test can compare the whole
         * sequence at once.
         */
        final List<String> calls = new ArrayList<>();
        final List<OpenVpnGenericState> states = new ArrayList<>();
        boolean stored;
        String moveTo;

        @Override
        public boolean hasUsernamePassword(int retry) {
            // Stored credentials count only on the first attempt; any retry falls through to
            // onPassword, which asks the user.
            return stored && retry == 0;
        }

        @Override
        public void supplyPassword(OpenVpnLifeCycleHandler.CredentialsReceiver receiver) {
            // The password holds a quote and a backslash so the test can see both escaped with a
            // backslash in the sent line.
            receiver.setUsernamePassword("alice", "p\"a\\ss");
        }

        @Override
        public void onPassword(int retry) {
            calls.add("ask " + retry);
        }

        @Override
        public int onPasswordVerificationFailed(int request, int retries) {
            calls.add("failed " + retries);
            // The returned value becomes thread.credentialsRequest. For example, retries 1 returns
            // 1 and retries 2 returns 3.
            return retries > 1 ? 3 : 1;
        }

        @Override
        public Remote onRemote(Remote remote) {
            if (moveTo != null) {
                // When moveTo is set, the host is rewritten and flagged as modified, which makes
                // the thread answer MOD instead of ACCEPT.
                remote.host = moveTo;
                remote.modified = true;
            }
            return remote;
        }

        @Override
        public void onState(OpenVpnGenericState state) {
            states.add(state);
        }

        @Override
        public void onByteCount(long in, long out) {
            calls.add("bytes " + in + "/" + out);
        }
    }

    final Handlers handlers = new Handlers();
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /**
     * The thread's out is replaced with the byte stream, so every reply lands in sent. A null
     * ifConfig serves the tests that open no tunnel.
     */
    OpenVpnManagementThread thread(IfConfig ifConfig) {
        final OpenVpnManagementThread thread = new OpenVpnManagementThread(null, ifConfig, handlers);
        thread.out = sent;
        thread.socket = new LocalSocket();
        return thread;
    }

    String sent() {
        return new String(sent.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void storedCredentialsAreSentQuotedAndOtherwiseTheUserIsAsked() {
        final OpenVpnManagementThread thread = thread(null);
        handlers.stored = true;
        thread.handleLine(">PASSWORD:Need 'Auth' username/password");
        // Each credential goes out as its own line with the realm and a double-quoted value.
        assertEquals("username 'Auth' \"alice\"\npassword 'Auth' \"p\\\"a\\\\ss\"\n", sent());

        handlers.stored = false;
        thread.handleLine(">PASSWORD:Need 'Auth' username/password");
        // Without stored credentials nothing is sent; onPassword gets retry 0 instead.
        assertEquals(List.of("ask 0"), handlers.calls);
    }

    @Test
    public void verificationFailuresCountRetriesAndTheHandlerDecidesWhetherToAsk() {
        final OpenVpnManagementThread thread = thread(null);
        thread.handleLine(">PASSWORD:Verification Failed: 'Auth'");
        // The failure count reaches the handler as retries 1, then 2, and the handler's answers, 1
        // then 3, are kept.
        assertEquals(1, thread.credentialsRequest);
        thread.handleLine(">PASSWORD:Verification Failed: 'Auth'");
        assertEquals(3, thread.credentialsRequest);
        thread.handleLine(">PASSWORD:Need 'Auth' username/password");
        // The following request asks with retry 2, so both failures are counted.
        assertEquals(List.of("failed 1", "failed 2", "ask 2"), handlers.calls);

        thread.handleLine(">STATE:1700000000,AUTH,,,,,,");
        assertTrue(OpenVpnGenericState.getNeedsCredentials(handlers.states.get(0).credentialsRequest));
        thread.handleLine(">STATE:1700000001,CONNECTED,SUCCESS,10.8.0.6,127.0.0.1,1194,,");
        // CONNECTED resets authRetry, and the fourth and fifth fields become the local and remote
        // IP.
        assertEquals(0, thread.authRetry);
        assertEquals(9, handlers.states.get(1).state);
        assertEquals("10.8.0.6", handlers.states.get(1).localIp);
        assertEquals("127.0.0.1", handlers.states.get(1).remoteIp);
    }

    @Test
    public void theRemoteIsReplacedOnlyWhenAHandlerChangedIt() {
        final OpenVpnManagementThread thread = thread(null);
        thread.handleLine(">REMOTE:127.0.0.1,1194,UDP");
        handlers.moveTo = "127.0.0.9";
        thread.handleLine(">REMOTE:127.0.0.1,1194,UDP");
        // The first, unchanged remote is accepted. The second is rewritten with the port kept from
        // the request.
        assertEquals("remote ACCEPT\nremote MOD 127.0.0.9 1194\n", sent());
    }

    @Test
    public void unknownStatesAndMessagesAreIgnoredAndByteCountsPassOn() {
        final OpenVpnManagementThread thread = thread(null);
        thread.handleLine(">STATE:1700000000,TELEPORTING,,,,,,");
        thread.handleLine(">ECHO:1700000000,hello");
        thread.handleLine("SUCCESS: bytecount interval changed");
        thread.handleLine(">BYTECOUNT:2048,1024");
        assertTrue(handlers.states.isEmpty());
        assertEquals(List.of("bytes 2048/1024"), handlers.calls);
        // Unknown state names, ECHO and plain SUCCESS lines produce no state, no call and no
        // reply; only BYTECOUNT reaches the handler, as in/out.
        assertEquals("", sent());
    }

    @Test
    public void aBadTunnelRequestIsCancelledAndAGoodOneOpensTheTunnel() {
        final QualeLioVpnService service = Robolectric.buildService(QualeLioVpnService.class).create().get();
        // The ifConfig comes from a service that Robolectric created, which OPENTUN needs to build
        // a tunnel.
        final OpenVpnManagementThread thread = thread(new QualeLioVpnService.MyIfConfigFactory(service).createIfConfig());
        thread.handleLine(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6");
        thread.handleLine(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6 255.255.255.0 1500 subnet");
        thread.handleLine(">NEED-OK:Need 'ROUTE' confirmation MSG:0.0.0.0 0.0.0.0");
        thread.handleLine(">NEED-OK:Need 'DNSSERVER' confirmation MSG:10.8.0.1");
        thread.handleLine(">NEED-OK:Need 'OPENTUN' confirmation");
        // An IFCONFIG with only an address is cancelled, while one with address, mask, MTU and
        // topology is accepted.
        assertEquals("needok 'IFCONFIG' cancel\nneedok 'IFCONFIG' ok\nneedok 'ROUTE' ok\nneedok 'DNSSERVER' ok\nneedok 'OPENTUN' ok\n", sent());
        assertTrue(thread.tunnel != null);
    }
}

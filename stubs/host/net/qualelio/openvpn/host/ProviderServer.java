package net.qualelio.openvpn.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the provider's web side on this machine, over HTTPS with a server certificate that
 * it issues at its start from the test CA in stubs/pki (with Debian's openssl), naming each address
 * it listens on and the host names of stubs/server/hosts: the signed configuration (config.txt
 * and the zip), the account query (queryuser.php) for the users of stubs/server/users.txt with
 * their own dedicated IPs
 * (stubs/server/dedicated.txt), the logo, the WireGuard setup API and key refresh (wgapi.php)
 * (a client address for each public key, the server's key made with wg), and whatismyip, which
 * answers the caller's address. It signs with its own Ed25519 key (stubs/pki/provider-ed25519.key),
 * which the runs name in config.properties. It runs as its own process (main: the stubs folder
 * and a state folder): the published configuration is what the state folder holds, read on each
 * request: version, config.zip, optionally md5 (the announced sum) and unsigned (no signatures).
 */
public final class ProviderServer {
    private final PrivateKey signingKey;
    private final Map<String, String> users = new HashMap<>();
    /** Each user's dedicated IPs: address, tunnel types and type (dedicated or managed). */
    private final Map<String, List<String[]>> dedicatedIps = new HashMap<>();
    private final Path stubs;
    private final Path state;
    private final Map<String, Integer> clients = new ConcurrentHashMap<>();
    private final String wireGuardPublicKey;

    public static void main(String[] args) throws Exception {
        new ProviderServer(args[0], args[1]);
        System.out.println("ready");
    }

    public ProviderServer(String stubs, String state) throws Exception {
        this.state = Path.of(state);
        this.stubs = Path.of(stubs);
        final Path pki = this.stubs.resolve("pki");
        signingKey = KeyFactory.getInstance("Ed25519", "SunEC").generatePrivate(new PKCS8EncodedKeySpec(pem(pki.resolve("provider-ed25519.key"))));
        for (String line : Files.readAllLines(Path.of(stubs, "server", "users.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                users.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
            }
        }
        for (String line : Files.readAllLines(Path.of(stubs, "server", "dedicated.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                final String[] fields = line.trim().split("\\s+");
                dedicatedIps.computeIfAbsent(fields[0], user -> new ArrayList<>()).add(new String[] {fields[1], fields[2], fields[3]});
            }
        }
        wireGuardPublicKey = run(run("", "wg", "genkey"), "wg", "pubkey");
        final List<String> servers = new ArrayList<>(List.of("127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5"));
        dedicatedIps.values().forEach(ips -> ips.forEach(ip -> servers.add(ip[0])));
        final KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        keyStore.load(null, null);
        final Certificate certificate = CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(serverCertificate(pki, servers))));
        keyStore.setKeyEntry("server", KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(pem(pki.resolve("server.key")))),
                new char[0], new Certificate[] {certificate});
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        // Robolectric's host puts Conscrypt first, on which the JDK's own TLS engine can't start
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // the configuration and the account server; whatismyip and the WireGuard setup on the
        // WireGuard ports of each site and dedicated IP
        listen(ssl, "127.0.0.1", 9443);
        listen(ssl, "127.0.0.1", 443);
        for (String server : servers) {
            listen(ssl, server, 1443);
            listen(ssl, server, 51820);
        }
    }

    /** Issues the server certificate for the given addresses and the named hosts, into the state folder. */
    private Path serverCertificate(Path pki, List<String> addresses) throws Exception {
        final List<String> names = new ArrayList<>();
        addresses.forEach(address -> names.add("IP:" + address));
        for (String line : Files.readAllLines(stubs.resolve("server/hosts"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                names.add("DNS:" + line.trim().split("\\s+")[1]);
            }
        }
        final Path request = state.resolve("server.csr");
        final Path extensions = state.resolve("server.ext");
        final Path certificate = state.resolve("server.crt");
        Files.writeString(extensions, "subjectAltName = " + String.join(", ", names) + "\n");
        run("", "openssl", "req", "-new", "-key", pki.resolve("server.key").toString(), "-subj", "/CN=127.0.0.1", "-out", request.toString());
        run("", "openssl", "x509", "-req", "-in", request.toString(), "-CA", pki.resolve("ca.crt").toString(), "-CAkey", pki.resolve("ca.key").toString(),
                "-set_serial", Long.toString(System.currentTimeMillis()), "-days", "30", "-extfile", extensions.toString(), "-out", certificate.toString());
        return certificate;
    }

    private static byte[] pem(Path file) throws IOException {
        final String text = Files.readString(file).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(text);
    }

    private void listen(SSLContext ssl, String host, int port) throws IOException {
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private byte[] configTxt() throws Exception {
        final byte[] zip = Files.readAllBytes(state.resolve("config.zip"));
        final Path announced = state.resolve("md5");
        final String md5 = Files.exists(announced) ? Files.readString(announced).trim()
                : new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)).toString(16);
        return (Files.readString(state.resolve("version")).trim() + "*" + md5 + "*https://127.0.0.1:9443/Config/config.zip")
                .getBytes(StandardCharsets.UTF_8);
    }

    private String signature(byte[] content) throws Exception {
        final Signature signer = Signature.getInstance("Ed25519", "SunEC");
        signer.initSign(signingKey);
        signer.update(content);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/Config/Android.txt":
                    answer(exchange, configTxt(), true);
                    break;
                case "/Config/config.zip":
                    answer(exchange, Files.readAllBytes(state.resolve("config.zip")), true);
                    break;
                case "/queryuser.php":
                    answer(exchange, account(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), false);
                    break;
                case "/logo.png":
                    answer(exchange, Files.readAllBytes(stubs.resolve("../src/main/res/drawable-nodpi/ic_globe.png")), false);
                    break;
                case "/wgapi.php":
                    refreshedKey(exchange);
                    break;
                case "/api/v1/setup":
                case "/api/v1/setup-dynamic":
                    wireGuardSetup(exchange);
                    break;
                case "/api/v1/whatismyip":
                    answer(exchange, exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8), false);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * A server's WireGuard API: Basic auth against the user list, a client address for each public
     * key, this server's own key, and the VPN server stand-in's UDP port as the peer's endpoint.
     */
    private void wireGuardSetup(HttpExchange exchange) throws Exception {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final String[] credentials = authorization == null ? new String[0]
                : new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length != 2 || !credentials[1].equals(users.get(credentials[0]))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        final String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        final String publicKey = query.substring(query.indexOf("public-key=") + "public-key=".length()).split("&")[0];
        final int client = clients.computeIfAbsent(publicKey, key -> clients.size() + 2);
        final String server = exchange.getLocalAddress().getAddress().getHostAddress();
        answer(exchange, ("{\"client_ipv4\": \"10.9.0." + client + "/32\", \"vpn_server_address\": \"" + server + "\","
                + " \"vpn_server_port\": 1195, \"routes\": \"0.0.0.0/0\", \"server_public_key\": \"" + wireGuardPublicKey + "\","
                + " \"dns\": [\"10.9.0.1\"]}").getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * wgapi.php: a new WireGuard key for the user's dedicated IP, for the security token that the
     * account query gave.
     */
    private void refreshedKey(HttpExchange exchange) throws Exception {
        final Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!users.containsKey(fields.get("username")) || !("token-" + fields.get("username")).equals(fields.get("token"))) {
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        answer(exchange, ("{\"ip\": \"" + fields.get("ip") + "\", \"wireguard-privatekey\": \"" + run("", "wg", "genkey") + "\"}")
                .getBytes(StandardCharsets.UTF_8), false);
    }

    /** Runs one of Debian's tools (wg, openssl) on the given input and gives its output. */
    private static String run(String input, String... command) throws Exception {
        final Process process = new ProcessBuilder(command).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " " + command[1] + ": " + new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        return output;
    }

    private void answer(HttpExchange exchange, byte[] content, boolean signed) throws Exception {
        if (signed && !Files.exists(state.resolve("unsigned"))) {
            exchange.getResponseHeaders().add("X-Content-Signature-2", signature(content));
        }
        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    /**
     * The account: the password arrives as its md5, as the app sends it.
     */
    private static Map<String, String> form(String form) {
        final Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private String account(String form) throws Exception {
        final Map<String, String> fields = form(form);
        final String password = users.get(fields.get("username"));
        if (password == null || !md5(password).equals(fields.get("password"))) {
            return "{\"error\": \"invalid credentials\"}";
        }
        final List<String> ips = new ArrayList<>();
        for (String[] ip : dedicatedIps.getOrDefault(fields.get("username"), List.of())) {
            ips.add("{\"server\": \"" + ip[0] + "\", \"Dedicated\": \"" + ip[0] + "\", \"protocol\": \"udp\", \"port\": 1194,"
                    + " \"ports\": \"1194\", \"type\": \"" + ip[2] + "\", \"tunnel-type\": \"" + ip[1] + "\", \"wireguard-port\": 1443,"
                    + " \"wireguard-privatekey\": \"" + run("", "wg", "genkey") + "\"}");
        }
        return "{\"logo\": \"https://127.0.0.1:9443/logo.png\", \"security-token\": \"token-" + fields.get("username") + "\","
                + " \"ips\": [" + String.join(", ", ips) + "]}";
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }
}

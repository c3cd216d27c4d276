/*
 * Opens HTTPS connections with fixed timeouts, optionally trusting only the CA certificates from
 * the app configuration, and downloads size-capped content that is accepted only after an Ed25519
 * check of the base64 signature sent in the X-Content-Signature-2 header.
 * getUrlConnectionForOurTrustedCaCerts builds on getUrlConnection and buildSslSocketFactory.
 * getVerifiedContentWithTimeouts works alone: it reads the body, prepends the decoded signature,
 * and runs the verification steps inline using static helpers from TweetNaclFast. It returns the
 * content only when the recomputed point equals the signature's first 32 bytes.
 */
package net.qualelio.openvpn.client.config;

import static net.qualelio.openvpn.client.config.TweetNaclFast.A;
import static net.qualelio.openvpn.client.config.TweetNaclFast.D;
import static net.qualelio.openvpn.client.config.TweetNaclFast.I;
import static net.qualelio.openvpn.client.config.TweetNaclFast.L;
import static net.qualelio.openvpn.client.config.TweetNaclFast.M;
import static net.qualelio.openvpn.client.config.TweetNaclFast.X;
import static net.qualelio.openvpn.client.config.TweetNaclFast.Y;
import static net.qualelio.openvpn.client.config.TweetNaclFast.Z;
import static net.qualelio.openvpn.client.config.TweetNaclFast.add;
import static net.qualelio.openvpn.client.config.TweetNaclFast.crypto_hashblocks_hl;
import static net.qualelio.openvpn.client.config.TweetNaclFast.crypto_verify_32;
import static net.qualelio.openvpn.client.config.TweetNaclFast.gf0;
import static net.qualelio.openvpn.client.config.TweetNaclFast.gf1;
import static net.qualelio.openvpn.client.config.TweetNaclFast.pack25519;
import static net.qualelio.openvpn.client.config.TweetNaclFast.scalarmult;
import static net.qualelio.openvpn.client.config.TweetNaclFast.set25519;
import static net.qualelio.openvpn.client.config.TweetNaclFast.ts64;

import android.content.Context;

import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.qualelio.openvpn.client.util.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class URLConnections {

	public final static Logger LOGGER = LoggerFactory.getLogger(URLConnections.class);

	/**
	 * Builds a TLS factory whose trust store holds only the given certificates, so the platform's
	 * default CAs are not trusted through it. Each alias is the certificate's hashCode, so two
	 * certificates with equal hash codes share one entry and the later one replaces the earlier.
	 */
	public static SSLSocketFactory buildSslSocketFactory(List<Certificate> trustedCerts)
			throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {

		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty in-memory keystore; it must be loaded before entries
		// can be set.
		keystore.load(null, null);

		for (Certificate certificate : trustedCerts) {
			keystore.setCertificateEntry(Integer.toString(certificate.hashCode()), certificate);
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keystore);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tmf.getTrustManagers(), null);

		return sslContext.getSocketFactory();
	}

	public static HttpsURLConnection getUrlConnection(String url) throws IOException {
		URL configUrl = new URL(url);

		// The cast throws ClassCastException when the URL is not https.
		HttpsURLConnection connection = (HttpsURLConnection) configUrl.openConnection();
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);

		return connection;
	}

	/**
	 * Any failure while building the custom trust store is logged and the connection keeps its
	 * default socket factory. An empty certificate list also leaves the defaults in place.
	 */
	public static HttpsURLConnection getUrlConnectionForOurTrustedCaCerts(Context context, String url) throws IOException {

		final HttpsURLConnection connection = getUrlConnection(url);

		final QualeLioConfigImpl qualeLioConfig = new QualeLioConfigImpl(context);

		try {
			final List<Certificate> trustedCaCertificates = qualeLioConfig.configProperties.trustedCaCertificates;

			if (trustedCaCertificates.isEmpty()) {
				LOGGER.debug("No trusted certs found in configuration. Use standard ones.");
			} else {
				LOGGER.debug("Adding {} certificates to the trusted certificate list", trustedCaCertificates.size());

				final SSLSocketFactory socketFactory = buildSslSocketFactory(trustedCaCertificates);
				connection.setSSLSocketFactory(socketFactory);
			}
		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | CertificateException
				| IOException exception) {

			LOGGER.error("Error loading our list of trusted certificates", exception);
			LOGGER.warn("We will use the default list of trusted certificates...");
		}

		return connection;
	}

	public static ByteArrayInputStream getVerifiedContentWithTimeouts(URL url, int maxContentSize)
			throws IOException, ConfigSourceException {


		LOGGER.info("Reading content from {}", url);

		// Only file and jar URLs may have an empty host; any other protocol with no host is
		// rejected before connecting.
		if (!("file".equals(url.getProtocol()) || "jar".equals(url.getProtocol())) && "".equals(url.getHost())) {
			throw new ConfigSourceException("host-invalid");
		}

		final URLConnection connection = url.openConnection();
		connection.setConnectTimeout(45000);
		connection.setReadTimeout(45000);

		connection.setDoInput(true);
		connection.setDoOutput(false);

		final byte[] ctx;
		final String contentSignature;

		try (InputStream inputStream = connection.getInputStream()) {

			final byte[] content = new byte[maxContentSize];

			int remainingContent = maxContentSize;
			int bytesRead;
			// Fills the buffer from the current offset until the stream ends or the buffer is
			// full. A single read may return fewer bytes than asked, hence the loop.
			while (remainingContent > 0
					&& (bytesRead = inputStream.read(content, maxContentSize - remainingContent, remainingContent))
							!= -1) {

				remainingContent -= bytesRead;
			}

			// The buffer is full, so the content may be larger than allowed
			if (remainingContent <= 0) {
				throw new ConfigSourceException("content-to-large");
			}

			ctx = Arrays.copyOf(content, maxContentSize - remainingContent);
			// The header is read inside the try block, while the connection's stream is still
			// open.
			contentSignature = connection.getHeaderField("X-Content-Signature-2");
		}

		if (contentSignature == null || contentSignature.trim().isEmpty()) {
			LOGGER.warn("Content signature is missing");
			throw new ConfigSourceException("content-signature-invalid");
		}

		if (ctx.length >= maxContentSize) {
			LOGGER.warn("Content is larger than expected: maxContentSize={}", maxContentSize);
			throw new ConfigSourceException("content-to-large");
		}

		LOGGER.info("Content signature: {}", contentSignature);

		// Guava throws IllegalArgumentException when the header is not valid base64.
		byte[] decodedSignature = BaseEncoding.base64().decode(contentSignature);

		// signature followed by the content
		byte[] verifyContent = new byte[decodedSignature.length + ctx.length];
		System.arraycopy(decodedSignature, 0, verifyContent, 0, decodedSignature.length);
		System.arraycopy(ctx, 0, verifyContent, decodedSignature.length, ctx.length);

		// Ed25519 verification against the embedded public key
		final String signingKey = Configuration.INSTANCE.configSigningKey;
		// When no signing key is configured, a built-in base64 key is used instead.
		byte[] pkey = BaseEncoding.base64().decode(signingKey != null ? signingKey : "PXbnIubGTd2VN8p/0MpGVav4TNWppDp32IzOZMNTA/s=");

		byte[] data = new byte[verifyContent.length];

		byte[] p = new byte[32];
		byte[] h = new byte[64];

		long[][] q = {new long[16], new long[16], new long[16], new long[16]};
		long[][] p2 = {new long[16], new long[16], new long[16], new long[16]};

		// data has the same length as signature plus content; under 64 bytes there is not even a
		// full signature.
		if (data.length < 64) {
			LOGGER.warn("Content signature is invalid");
			throw new ConfigSourceException("content-signature-invalid");
		}

		// unpackneg
		{
			long t1[] = new long[16];
			long chk[] = new long[16];
			long num[] = new long[16];
			long den[] = new long[16];
			long den2[] = new long[16];
			long den4[] = new long[16];
			long den6[] = new long[16];

			set25519(p2[2], gf1);

			// unpack25519
			for (int i = 0; i < 16; i++) {
				p2[1][i] = (long) (pkey[2 * i] & 0xff) + ((pkey[2 * i + 1] << 8) & 0xffff);
			}
			p2[1][15] &= 0x7fffL;

			M(num, p2[1], p2[1]);
			M(den, num, D);
			Z(num, num, p2[2]);
			A(den, p2[2], den);

			M(den2, den, den);
			M(den4, den2, den2);
			M(den6, den4, den2);
			M(t1, den6, num);
			M(t1, t1, den);

			// pow2523
			{
				long[] c = new long[16];
				System.arraycopy(t1, 0, c, 0, 16);
				for (int a = 250; a >= 0; a--) {
					M(c, c, c);
					if (a != 1)
						M(c, c, t1);
				}
				System.arraycopy(c, 0, t1, 0, 16);
			}

			M(t1, t1, num);
			M(t1, t1, den);
			M(t1, t1, den);
			M(p2[0], t1, den);

			M(chk, p2[0], p2[0]);
			M(chk, chk, den);
			{
				byte[] c = new byte[32];
				byte[] d = new byte[32];
				pack25519(c, chk);
				pack25519(d, num);
				if (crypto_verify_32(c, d) != 0) {
					M(p2[0], p2[0], I);
				}
			}

			M(chk, p2[0], p2[0]);
			M(chk, chk, den);
			{
				byte[] c = new byte[32];
				byte[] d = new byte[32];
				pack25519(c, chk);
				pack25519(d, num);
				// A second mismatch means the key bytes do not decode to a curve point, so the
				// signature is rejected.
				if (crypto_verify_32(c, d) != 0) {
					LOGGER.warn("Content signature is invalid");
					throw new ConfigSourceException("content-signature-invalid");
				}
			}

			// parity of the x coordinate against the sign bit of the key
			{
				byte[] d = new byte[32];
				pack25519(d, p2[0]);
				// When the parity of x equals the key's sign bit, x is replaced by Z(gf0, x). The
				// result is the negated point, which the later add step relies on.
				if ((byte) (d[0] & 1) == (pkey[31] & 0xff) >>> 7) {
					Z(p2[0], gf0, p2[0]);
				}
			}

			M(p2[3], p2[0], p2[1]);
		}

		// hash(sig.slice(0, 32), pkey, message)
		// SHA-512 using crypto_hashblocks_hl
		{
			// The hash input is the first signature half, then the public key, then the message.
			// Copying verifyContent and then overwriting bytes 32 to 63 with pkey produces exactly
			// that order.
			for (int i = 0; i < data.length; i++) {
				data[i] = verifyContent[i];
			}
			for (int i = 0; i < 32; i++) {
				data[i + 32] = pkey[i];
			}

			byte x[] = new byte[256];

			// The standard SHA-512 initial state, split into high 32-bit halves (h0) and low
			// halves (h1) for crypto_hashblocks_hl.
			int[] h0 = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab,
					0x5be0cd19};

			int[] h1 = {0xf3bcc908, 0x84caa73b, 0xfe94f82b, 0x5f1d36f1, 0xade682d1, 0x2b3e6c1f, 0xfb41bd6b,
					0x137e2179};

			int i, n = data.length, b = data.length;

			// Full 128-byte blocks are hashed first, and n keeps only the leftover byte count.
			if (n >= 128) {
				crypto_hashblocks_hl(h0, h1, data, n);
				n %= 128;
			}

			for (i = 0; i < n; i++) {
				x[i] = data[b - n + i];
			}
			x[n] = (byte) 128;

			// The final padding uses one block when the leftover is under 112 bytes, else two.
			// Example: 200 bytes leaves n=72, 0x80 goes at x[72], the final block is 128 bytes,
			// and the bit length 1600 is written at x[120..127].
			n = 256 - 128 * (n < 112 ? 1 : 0);
			x[n - 9] = 0;
			ts64(x, n - 8, b << 3);
			crypto_hashblocks_hl(h0, h1, x, n);

			for (i = 0; i < 8; i++) {
				// Each 64-bit digest word is rebuilt from its high and low halves and stored
				// big-endian into h.
				ts64(h, 8 * i, (((long) h0[i]) & 0xffffffffL) << 32 | (((long) h1[i]) & 0xffffffffL));
			}

		}

		// reduce
		{

			long[] x = new long[64];

			for (int i = 0; i < 64; i++) {
				x[i] = (long) h[i] & 0xff;
			}

			for (int i = 0; i < 64; i++) {
				h[i] = 0;
			}

			long carry;

			for (int i = 63; i >= 32; --i) {
				carry = 0;

				int j;

				for (j = i - 32; j < i - 12; ++j) {
					x[j] += carry - 16 * x[i] * L[j - (i - 32)];
					carry = (x[j] + 128) >> 8;
					x[j] -= carry << 8;
				}
				x[j] += carry;
				x[i] = 0;
			}

			carry = 0;

			for (int j = 0; j < 32; ++j) {
				x[j] += carry - (x[31] >> 4) * L[j];
				carry = x[j] >> 8;
				x[j] &= 255;
			}

			for (int j = 0; j < 32; ++j) {
				x[j] -= carry * L[j];
			}
			for (int i = 0; i < 32; ++i) {
				x[i + 1] += x[i] >> 8;
				h[i] = (byte) (x[i] & 255);
			}
		}

		// scalarmult and scalarbase
		{
			// q becomes hash times the negated key point, and p2 becomes the second signature half
			// times the base point.
			scalarmult(q, p2, h, 0);

			final long[][] base = {new long[16], new long[16], new long[16], new long[16]};

			set25519(base[0], X);
			set25519(base[1], Y);
			set25519(base[2], gf1);
			M(base[3], X, Y);

			scalarmult(p2, base, verifyContent, 32);

			// The sum is the point that must equal the first signature half when the signature is
			// valid.
			add(q, p2);
		}

		// pack(q)
		{
			long[] tx = new long[16];
			long[] ty = new long[16];
			long[] zi = new long[16];

			long[] z = q[2];
			long[] c = new long[16];

			System.arraycopy(z, 0, c, 0, 16);

			// This exponentiation loop yields zi, used to turn q into affine x and y before
			// packing.
			for (int a = 253; a >= 0; a--) {
				M(c, c, c);
				if (!(a == 2 || a == 4))
					M(c, c, z);
			}
			System.arraycopy(c, 0, zi, 0, 16);
			M(tx, q[0], zi);
			M(ty, q[1], zi);
			pack25519(p, ty);

			byte[] d = new byte[32];
			pack25519(d, tx);
			// Packs y and stores the parity of x in the top bit, which is the same encoding as the
			// first signature half.
			p[31] ^= (d[0] & 1) << 7;
		}

		// Only the first 32 bytes are compared, the part of the signature that the computed point
		// must reproduce.
		if (crypto_verify_32(verifyContent, p) == 0) {
			LOGGER.warn("Content signature is valid");
			return new ByteArrayInputStream(ctx);
		}

		LOGGER.warn("Content signature is invalid");
		throw new ConfigSourceException("content-signature-invalid");
	}
}

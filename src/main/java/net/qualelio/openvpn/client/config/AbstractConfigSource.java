/*
 * Fetches, verifies and unpacks a configuration archive described by a small index text.
 * Subclasses supply only the two input streams. The shared ConfigTxt and ConfigZip objects carry
 * state between steps, so the calls must run in order. checkForUpdate parses the index into
 * configTxt, downloadToMemory reads the archive into configZip and checks its MD5, extract writes
 * the entries to disk, and finish records the version and checksum in config.properties. Failures
 * are thrown as ConfigSourceException, mostly with a short code such as "download-failed" or
 * "extract-failed".
 */
package net.qualelio.openvpn.client.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigSource
{
	public static final Logger LOGGER = LoggerFactory.getLogger(AbstractConfigSource.class);

	public final File currentConfigDir;
	public final ConfigTxt configTxt;
	public final int currentVersion;
	public final ConfigZip configZip;

	public AbstractConfigSource(
			final ConfigTxt configTxt,
			final File qualelioConfigDir,
			final int currentVersion)
	{
		this.configTxt = configTxt;
		this.currentVersion = currentVersion;
		// The config.properties written by finish, and the directory the extraction is logged to,
		// sit in this "current" subdirectory of the given directory.
		this.currentConfigDir = new File(qualelioConfigDir, "current");
		this.configZip = new ConfigZip(currentConfigDir);

	}

	public final void checkForUpdate()
			throws ConfigSourceException
	{
		final String configTxtString;
		{ // download config.txt
			InputStream inputStream = null;
			try
			{
				inputStream = openConfigTxt();
				// The whole index is read into memory as a string before any parsing.
				configTxtString = IOUtils.toString(inputStream);
			}
			catch (RuntimeException e)
			{
				throw new ConfigSourceException("download-failed", e);
			}
			catch (IOException e)
			{
				throw new ConfigSourceException("download-failed", e);
			}
			finally
			{
				IOUtils.closeQuietly(inputStream);
			}
		}

		// config.txt has the form <version>*<md5sum>*<url to config.zip>
		configTxt.configTxt = configTxtString;
		// configTxt.configTxt was already set just above, so it keeps the raw text even when a
		// check below fails.
		if ("".equals(configTxtString))
		{
			throw new ConfigSourceException("config.txt is empty");
		}

		try
		{
			// Everything before the first '*' is the decimal version. For "7*ff*" followed by a
			// URL, the separators are at indices 1 and 4, which gives version 7.
			configTxt.version = Integer.parseInt(configTxtString.substring(0, indexOfSeparator(configTxtString, 0)));
		}
		catch (NumberFormatException e)
		{
			throw new ConfigSourceException("version-invalid", e);
		}

		try
		{
			final int md5Start = indexOfSeparator(configTxtString, 0) + 1;
			final int md5End = indexOfSeparator(configTxtString, md5Start);
			// The field between the first and second '*' is read as hex, so "ff" gives 255; a
			// missing second '*' throws from indexOfSeparator.
			configTxt.md5sum = new BigInteger(configTxtString.substring(md5Start, md5End), 16);
		}
		catch (NumberFormatException e)
		{
			throw new ConfigSourceException("md5sum-invalid", e);
		}

		try
		{
			// The URL is everything after the second '*', which is index 5 in the example above.
			final int urlStart = indexOfSeparator(configTxtString, indexOfSeparator(configTxtString, 0) + 1) + 1;
			final String url = configTxtString.substring(urlStart);
			// Only a leading "http:" is replaced by "https:"; any other scheme passes through
			// unchanged.
			configTxt.urlToConfigZip = new URL(url.startsWith("http:") ? url.replaceFirst("^http:", "https:") : url);
		}
		catch (MalformedURLException e)
		{
			throw new ConfigSourceException("url-invalid", e);
		}
	}

	/**
	 * Shared by every field lookup, so a missing separator always gives the same invalid-content
	 * error instead of a substring exception.
	 */
	private static int indexOfSeparator(final String content, final int fromIndex)
			throws ConfigSourceException
	{
		final int index = content.indexOf('*', fromIndex);
		if (index == -1)
		{
			throw new ConfigSourceException("Content of config.txt is invalid");
		}
		return index;
	}

	public final void downloadToMemory()
			throws ConfigSourceException
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Downloading new config.zip to memory");
		}
		InputStream inputStream = null;
		final MessageDigest md5Digest;
		try
		{
			md5Digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}

		try
		{
			// The digest is updated as bytes pass through the stream, so the checksum covers
			// exactly what was buffered without a second pass.
			inputStream = new DigestInputStream(openConfigZip(), md5Digest);
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] chunk = new byte[4096];
			int read;
			while ((read = inputStream.read(chunk)) != -1)
			{
				buffer.write(chunk, 0, read);
			}
			// Stored before the checksum comparison, so configZip holds these bytes even when the
			// comparison fails.
			configZip.configZip = buffer.toByteArray();
		}
		catch (RuntimeException e)
		{
			throw new ConfigSourceException("download-failed", e);
		}
		catch (IOException e)
		{
			throw new ConfigSourceException("download-failed", e);
		}
		finally
		{
			IOUtils.closeQuietly(inputStream);
		}

		// Signum 1 makes the digest non-negative, so it compares by value with the hex parsed in
		// checkForUpdate; leading zeros do not matter on either side.
		final BigInteger md5DigestSum = new BigInteger(1, md5Digest.digest());
		if (!md5DigestSum.equals((BigInteger) configTxt.md5sum))
		{
			throw new ConfigSourceException("md5sum-invalid");
		}
	}

	public final void extract()
			throws ConfigSourceException
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Extracting config.zip to {}", currentConfigDir);
		}

		final File targetDir = configZip.targetDir;
		if (ConfigZip.LOGGER.isDebugEnabled())
		{
			ConfigZip.LOGGER.debug("Extracting config.zip");
		}
		if (!targetDir.exists() && !targetDir.mkdirs())
		{
			throw new ConfigSourceException("Can not create directory: " + targetDir);
		}

		// Write the archive to disk just long enough to open it
		final File zipFileOnDisk = new File(targetDir, "config.zip");
		final ZipFile zipFile;
		try
		{
			try
			{
				FileUtils.writeByteArrayToFile(zipFileOnDisk, configZip.configZip);
			}
			catch (IOException e)
			{
				throw new ConfigSourceException("extract-failed");
			}
			try
			{
				zipFile = new ZipFile(zipFileOnDisk);
			}
			catch (IOException e)
			{
				throw new ConfigSourceException("extract-failed", e);
			}
		}
		finally
		{
			// The temporary file is deleted whether writing or opening succeeded; the entries are
			// then read through the ZipFile opened above.
			zipFileOnDisk.delete();
		}

		try
		{
			for (final ZipEntry entry : Collections.list(zipFile.entries()))
			{
				InputStream entryInputStream = null;
				final byte[] content;
				try
				{
					entryInputStream = zipFile.getInputStream(entry);
					// The entry's declared size is passed as the expected length of the read.
					content = IOUtils.toByteArray(entryInputStream, entry.getSize());
				}
				finally
				{
					IOUtils.closeQuietly(entryInputStream);
				}

				// Entry names resolve against the target directory; the canonical check below
				// rejects a name such as "../x" that lands outside it and aborts the whole
				// extraction.
				final File targetFile = new File(targetDir, entry.getName());
				final String canonicalPath = targetFile.getCanonicalPath();
				// Reject entries that would end up outside the target directory
				if (!canonicalPath.startsWith(targetDir.getCanonicalPath() + File.separator))
				{
					ConfigZip.LOGGER.error("Security Exception unzipping configuration file: Expected file path " + canonicalPath
							+ " will not lay inside the target directory " + targetDir.getCanonicalPath());
					throw new ConfigSourceException("extract-failed");
				}
				FileUtils.writeByteArrayToFile(targetFile, content);
				// A written file whose length differs from the entry's declared size aborts
				// extraction; files written before it stay on disk.
				if (targetFile.length() != entry.getSize())
				{
					throw new ConfigSourceException("extract-failed");
				}
			}
		}
		catch (IOException e)
		{
			throw new ConfigSourceException("extract-failed", e);
		}
		finally
		{
			try
			{
				// Close errors are swallowed so they cannot replace an exception already thrown
				// from the loop.
				zipFile.close();
			}
			catch (IOException e)
			{
				// ignore
			}
		}
	}

	public final void finish()
			throws ConfigSourceException
	{
		// Overwrites any earlier config.properties in the current directory.
		final File configProperties = new File(currentConfigDir, "config.properties");
		final int version = configTxt.version;
		final BigInteger md5Sum = (BigInteger) configTxt.md5sum;

		FileOutputStream configPropertiesOut = null;
		try
		{
			configPropertiesOut = new FileOutputStream(configProperties);
			final Properties prop = new Properties();
			prop.setProperty("version", Integer.toString(version));
			// The version is written in decimal and md5sum in lowercase hex, as in the index, for
			// example version 7 and md5sum ff.
			prop.setProperty("md5sum", md5Sum.toString(16));
			prop.store(configPropertiesOut, "");
		}
		catch (FileNotFoundException e)
		{
			throw new ConfigSourceException("extract-failed");
		}
		catch (IOException e)
		{
			throw new ConfigSourceException("extract-failed");
		}
		finally
		{
			if (configPropertiesOut != null)
			{
				try
				{
					configPropertiesOut.close();
				}
				catch (IOException e)
				{
					// A close failure is also reported as extract-failed, since the properties may
					// not have been fully written.
					throw new ConfigSourceException("extract-failed");
				}
			}

		}
	}

	/**
	 * Supplies the index text in the form version*md5*url; checkForUpdate closes it.
	 */
	public abstract InputStream openConfigTxt()
			throws IOException, ConfigSourceException;

	/**
	 * Supplies the archive bytes; downloadToMemory closes it.
	 */
	public abstract InputStream openConfigZip()
			throws IOException, ConfigSourceException;
}

/*
 * Builds a per-connection OpenVPN configuration file from the saved server, protocol, port/auth
 * and cipher choices, then hands it to the OpenVPN service through either a bound service wrapper
 * or a start intent. The constructor does all the checks and writes the file. Any missing or stale
 * choice stops it early and leaves targetConfig null, and both connect methods test for that
 * before connecting. createModifiedConfig reads the server's base config, strips cipher, rport and
 * remote-port lines, appends directives for cipher, auth, TLS keys, scrambling, proxies,
 * addressing and persistent tun, and writes the result next to the base file.
 */
package net.qualelio.openvpn.client.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.Intents;
import de.pelrelin.android.openvpn.service.api.OpenVpnConfig;
import de.pelrelin.android.openvpn.service.api.OpenVpnServiceWrapper;
import de.pelrelin.android.openvpn.shared.R;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.qualelio.openvpn.client.STunnelPreference;
import net.qualelio.openvpn.client.QualeLioLibApi4Application;
import net.qualelio.openvpn.client.QualeLioPreferences;
import net.qualelio.openvpn.client.config.CipherNotFound;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.ServerNotFound;
import net.qualelio.openvpn.client.config.QualeLioConfig;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualeLioServer
{
	private static final Logger LOGGER = LoggerFactory.getLogger( QualeLioServer.class );

	private final Context context;
	private final QualeLioPreferences preferences;
	
	private final QualeLioConfig qualeLioConfig;
	/**
	 * Filled in order by the constructor; when a check fails, this field and every later one stay
	 * null.
	 */
	private String serverId;
	private QualeLioServerSite.Protocol protocol;
	private String cipherId;
	private QualeLioServerSite serverSite;
	private OpenVpnConfigCipher cipher;
	/**
	 * Null when any constructor check failed or the base config file was missing; the connect
	 * methods refuse to proceed in that case.
	 */
	private File targetConfig;
	private String cipherName;

	/**
	 * Call tor guard server to perform OpenVPN binding.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static void connect( final Context context, OpenVpnServiceWrapper openVpnServiceWrapper )
	{
		// A fresh instance re-reads the preferences and rewrites the config file on every call.
		new QualeLioServer( context ).connectViaBind( openVpnServiceWrapper );
	}
	
	public QualeLioServer( Context context )
	{
		this( context, 
				new QualeLioPreferences( context ), 
				new QualeLioConfigImpl( context ) 
		);
	}
	
	QualeLioServer( Context context, QualeLioPreferences preferences, QualeLioConfig qualeLioConfig )
	{
		this( context, preferences, qualeLioConfig, new STunnelPreference(), true );
	}
	
	/**
	 * With provideFeedbackToGui false, failures are only logged at debug level and no toast is
	 * shown.
	 */
	QualeLioServer( Context context, QualeLioPreferences preferences, QualeLioConfig qualeLioConfig, STunnelPreference stunnelPreferences, boolean provideFeedbackToGui )
	{
		Preconditions.checkNotNull( context, "context" );
		
		this.context = context;
		this.preferences = preferences;
		this.qualeLioConfig = qualeLioConfig;
		
		//
		// Prepare the connection
		this.serverId = this.preferences.defaultServer();
		// Each early return leaves targetConfig null, so a later connect call is a logged no-op
		// rather than a crash.
		if( this.serverId == null ) 
		{
			if(provideFeedbackToGui) Toast.makeText( this.context, "Please select a server before connecting.", Toast.LENGTH_SHORT ).show();
			LOGGER.debug("Please select a server before connecting.");
			return;
		}
		this.protocol = this.preferences.defaultProtocol();
		if( this.protocol == null )
		{
			if(provideFeedbackToGui) Toast.makeText( this.context, "Please select a protocol before connecting.", Toast.LENGTH_SHORT ).show();
			LOGGER.debug("Please select a protocol before connecting.");
			return;
		}
		this.cipherId = this.preferences.defaultCipher();
		if( this.cipherId == null )
		{
			if(provideFeedbackToGui) Toast.makeText( this.context, "Please select a Port/Auth combination before connecting.", Toast.LENGTH_SHORT ).show();
			LOGGER.debug("Please select a Port/Auth combination before connecting.");
			return;
		}

		try
		{
			this.serverSite = this.qualeLioConfig.getServerSiteForId( this.serverId );
		}
		catch (ServerNotFound e)
		{
			if(provideFeedbackToGui) Toast.makeText( this.context, "Server is no longer available. Please select another one.", Toast.LENGTH_SHORT ).show();
			LOGGER.debug("Server is no longer available. Please select another one.");
			return;
		}
		try
		{
			this.cipher = this.serverSite.getCipher( this.protocol, this.cipherId );
		}
		catch (CipherNotFound e)
		{
			if(provideFeedbackToGui) Toast.makeText( this.context, "Port/Auth combination is no longer available. Please select another one.", Toast.LENGTH_SHORT ).show();
			LOGGER.debug("Port/Auth combination is no longer available. Please select another one.");
			return;
		}
		this.cipherName = this.preferences.getDefaultCipherName();
		if( this.cipherName == null )
		{
			if(provideFeedbackToGui) Toast.makeText( this.context, "Please select a Cipher combination before connecting.", Toast.LENGTH_SHORT ).show();
			LOGGER.debug("Please select a Cipher combination before connecting.");
			return;
		}
		
		// The chosen cipher must still appear in the selected port/auth entry's list; otherwise
		// the saved preference is treated as stale.
		if(!this.cipher.getCipherNameList().contains(cipherName))
		{
			if(provideFeedbackToGui) Toast.makeText( this.context, "Cipher is no longer available. Please select another one.", Toast.LENGTH_SHORT ).show();
			LOGGER.debug("Cipher is no longer available. Please select another one.");
			return;		
		}
		
		
		// Reached only when every check passed, yet the result can still be null if the protocol's
		// base config file is absent.
		this.targetConfig = createModifiedConfig(stunnelPreferences,provideFeedbackToGui);

	}


	public void connectViaBind(  OpenVpnServiceWrapper openVpnServiceWrapper )
	{
		connectViaBind( openVpnServiceWrapper, true );
	}
		

	public void connectViaBind(  OpenVpnServiceWrapper openVpnServiceWrapper, boolean showServiceIsNotBoundMsg  )
	{
		// When the service is not bound, this starts and binds it but does not wait. The message
		// asks the user to click again, and execution still continues below.
		if( !openVpnServiceWrapper.isBound() )
		{
			openVpnServiceWrapper.startService();

			openVpnServiceWrapper.bindService();

			if(showServiceIsNotBoundMsg) Toast.makeText( this.context, "Please give OpenVPN Settings some time to start up and click again.", Toast.LENGTH_SHORT ).show();
			LOGGER.debug("Please give OpenVPN Settings some time to start up and click again.");
		}
		if( targetConfig == null )
		{
			LOGGER.debug("QualeLioServer.connectViaBind(): targetConfig is null, aborting.");
			return;
		}
		openVpnServiceWrapper.connect( new OpenVpnConfig( targetConfig ) );
	}
	
	
	/**
	 * Checks for a null targetConfig before passing the file's absolute path to the
	 * service.
	 */
	public void connectViaIntent() {
		if (targetConfig==null) {
			Toast.makeText( this.context, "Please start the first connection manually from the activity", Toast.LENGTH_LONG ).show();
			LOGGER.debug("QualeLioServer.connectViaIntent(): targetConfig is null, aborting.");
			return;
		}
		String targetConfigPath = targetConfig.getAbsolutePath();
		// The service class is addressed by name inside the package given by the string resource.
		// The absolute path of the written config travels in the "config" extra.
		Intent startIntent = new Intent()
			.setClassName(
				context.getString(R.string.package_name),
				"net.qualelio.openvpn.client.api14.OpenVpnService" )
			.setAction( Intents.START_DAEMON )
			.putExtra("config", targetConfigPath);
		ApiLevel.get().startServiceInForegroundIfNecessary(context, startIntent);
	}
	
	public void stopAllViaIntent() {
		// Uses the same service target as connectViaIntent but with the stop-all action and no
		// config extra.
		Intent stopIntent = new Intent()
			.setClassName(
				context.getString(R.string.package_name),
				"net.qualelio.openvpn.client.api14.OpenVpnService"
			).setAction( Intents.STOP_DAEMON_ALL );
		ApiLevel.get().startServiceInForegroundIfNecessary(context, stopIntent);
	}
	
	/**
	 * Delegates to the server site; being protected, a subclass can supply the lines instead.
	 */
	protected List<String> getConfigFromConfigFile(File configFile )
	{
		return serverSite.readConfig( configFile );
	}
	
	/**
	 * The second parameter only decides whether a toast is shown when the base file is missing.
	 */
	private File createModifiedConfig( STunnelPreference stunnelPreference, boolean showServiceIsNotBoundMsg )
	{
		File configFile = serverSite.getOpenVpnConfigFile( protocol );
		if( !configFile.isFile() )
		{
			if(showServiceIsNotBoundMsg) Toast.makeText( this.context, String.format("Can not open '%s' configuration for server '%s'.", protocol.name(), serverId) , Toast.LENGTH_SHORT ).show();
			LOGGER.debug(String.format("Can not open '%s' configuration for server '%s'.", protocol.name(), serverId));
			return null;
		}
		
		List<String> config = getConfigFromConfigFile( configFile );
		// Removing the base file's cipher lines before adding ncp-disable and the chosen cipher
		// leaves the selected cipher as the only one in the output.
		config = stripCipherAndPort( config );
		config.add( String.format( "ncp-disable" ) );
		config.add( String.format( "cipher %s", this.cipherName ) );
		if( cipher.hasAuth() )
		{
			config.add( String.format( "auth %s", cipher.getAuth() ) );
		}
		if( cipher.hasTlsCryptKey() )
		{
			config.add( String.format( "tls-crypt %s 1", cipher.getTlsCryptKey() ) );
		}
		if( cipher.hasTlsAuthKey() )
		{
			// The trailing 1 is the key-direction argument of the tls-auth directive.
			config.add( String.format( "tls-auth %s 1", cipher.getTlsAuthKey() ) );
		}
		if( cipher.isStealth() )
		{
			config.add( String.format( "scramble %s %s", cipher.getScrambleMethod(), cipher.getScrambleMask() ) );
		}
		
		if( preferences.stealthActive() )
		{
			// The random port is also saved as the stealth proxy port, so the preference and the
			// socks-proxy line always name the same port.
			int socksPort = getRandomPort();
			preferences.setStealthProxyPort( socksPort );
			config.add( String.format( "socks-proxy 127.0.0.1 %s", String.valueOf( socksPort )
					 ) );
		}
		
		if( preferences.customProxyActive() )
		   {
		     LOGGER.debug("custom_proxy_type = "+preferences.customProxyType());
		     LOGGER.debug("custom_proxy_address = "+preferences.customProxyAddress());
		     LOGGER.debug("custom_proxy_port = "+preferences.customProxyPort());
		     LOGGER.debug("custom_proxy_protocol_type = "+preferences.customProxyProtocolType());
		    
		    // The type is compared exactly with "SOCKS5" and "HTTP". Any other value adds no proxy
		    // line, and a null type throws NullPointerException.
		    if (preferences.customProxyProtocolType().equals("SOCKS5"))
		      {
			    config.add( String.format( "socks-proxy %s %s", preferences.customProxyAddress(), preferences.customProxyPort() ) );

			    LOGGER.debug("socks5-proxy");
		      }
		   if (preferences.customProxyProtocolType().equals("HTTP"))
		      {
			    config.add( String.format( "http-proxy %s %s", preferences.customProxyAddress(), preferences.customProxyPort() ) );

			    LOGGER.debug("http-proxy");
		      }
		   }   
		
		// Under stunnel, every remote line is replaced by localhost on stunnel's random port.
		// rport lines from the base file were already stripped above.
		if( stunnelPreference.usesStunnel(context, preferences) )
		{
			config = stripRemote(config);
			config.add( String.format( "remote %s", "127.0.0.1" ) );
			config.add( String.format( "rport %d", stunnelPreference.getRandomPort() ) );
		}
		else
		{
			config.add( String.format( "rport %d", cipher.getPort() ) );
			// Precedence is dedicated IP, then pinned IP, then resolved hostnames. A pinned IP is
			// applied after hostname replacement and strips the remote lines again, so it
			// overrides the resolved addresses.
			if( serverSite.hasDedicatedIp() )
			{
				config = stripRemote( config );
				config.add( String.format("remote %s", InetAddresses.toAddrString( serverSite.dedicatedIp() ) ) );
			}
			else
			{
				if( preferences.networkServerIpLookup().useDirectIp(cipher) )
				{
					config = replaceHostnamesWithIps( config, qualeLioConfig );
				}
				if( preferences.isPinnedIpEnabled( serverId ) )
				{
					String pinnedIp = preferences.pinnedIp( serverId );
					config = stripRemote( config );
					config.add( String.format("remote %s", pinnedIp) );
				}
			}
		}

		// turn on persist-tun and add preresolve in config
		if (preferences.networkPersistentTun()) {
			config.add( "persist-tun" );
			config.add( "preresolve" );
		}

		// log the config which is written out and to be used for openvpn
		ListIterator<String> iter = config.listIterator();

		while (iter.hasNext()){           
			LOGGER.debug(iter.next());
		} 

		// The output sits in the base config's directory under an app-tag name, and each call
		// overwrites it.
		File targetConfig = new File( configFile.getAbsoluteFile().getParentFile(), QualeLioLibApi4Application.getAppNameTag() + ".conf" );
		writeConfig( config, targetConfig );
		return targetConfig;
	}	

	private int getRandomPort() {
		
		// Get a random number between 10001 and 20001
		Random rand = new Random();
		// nextInt(10001) yields 0 to 10000, so the result spans 10001 to 20001 inclusive.
		int randomNum = rand.nextInt(10001) + 10001;

		return randomNum;
	}

	/**
	 * Matches whole trimmed lines, ignoring case. For example, "remote host 1194" becomes "remote
	 * host", while lines like "cipher X" or "rport 1194" are dropped. A remote line with anything
	 * after the port does not match and is left unchanged.
	 */
	protected List<String> stripCipherAndPort(List<String> config)
	{
		Pattern remotePattern = Pattern.compile( "remote\\s+(\\S+)\\s+\\d+", Pattern.CASE_INSENSITIVE );
		Pattern cipherPattern = Pattern.compile( "cipher\\s+(\\S+)", Pattern.CASE_INSENSITIVE );
		Pattern rPortPattern = Pattern.compile( "rport\\s+\\d+", Pattern.CASE_INSENSITIVE );
		ListIterator<String> cIter;
		for( cIter = config.listIterator(); cIter.hasNext(); )
		{
			String configLine = cIter.next().trim();
			Matcher remoteMatcher = remotePattern.matcher( configLine );
			Matcher cipherMatcher = cipherPattern.matcher( configLine );
			Matcher rPortMatcher = rPortPattern.matcher( configLine );
			if( remoteMatcher.matches() )
			{
				// ListIterator.add inserts before the cursor, so the replacement line is not
				// visited again by this loop.
				cIter.remove();
				cIter.add( "remote " + remoteMatcher.group( 1 ) );
			}
			else if( cipherMatcher.matches() )
			{
				cIter.remove();
			}
			else if( rPortMatcher.matches() )
			{
				cIter.remove();
			}
		}
		return config;
	}
		
	private List<String> replaceHostnamesWithIps( List<String> config, QualeLioConfig qualeLioConfig )
	{
		// Group 2 keeps everything after the host (port, protocol) so that it can be re-appended
		// to each resolved address.
		Pattern remotePattern = Pattern.compile( "remote\\s+(\\S+)(.*)", Pattern.CASE_INSENSITIVE );
		
		for( ListIterator<String> cIter = config.listIterator(); cIter.hasNext(); )
		{
			String configLine = cIter.next().trim();
			Matcher remoteMatcher = remotePattern.matcher( configLine );
			if( remoteMatcher.matches() )
			{
				String hostname = remoteMatcher.group( 1 );
				String rest = remoteMatcher.group( 2 );
				// Lines that already hold a literal IP, and hosts whose resolution comes back
				// empty, are left as they are.
				if( InetAddresses.isInetAddress( hostname ) )
				{
					continue;
				}
				 
				List<InetAddress> resolved = qualeLioConfig.resolve(hostname);
				
				if (resolved.isEmpty()) {
					LOGGER.debug("Can not replace hostname "+hostname+" with IP addresses as resolve list was empty ");	
					continue;
				}
				
				LOGGER.debug("Replacing hostname "+hostname+" with: ");

				cIter.remove();
				
				// Shuffling before taking at most 64 entries spreads both the order and the choice
				// of addresses. For example, "remote host 443" resolving to two addresses becomes
				// two lines "remote A 443" and "remote B 443" in random order.
				Collections.shuffle(resolved);
				
				StringBuilder builder = new StringBuilder(80);
				
				for( InetAddress inetAddress : FluentIterable.from(resolved).limit(64)) // use at most 64 remote entries
				{
					LOGGER.debug(" - "+InetAddresses.toAddrString(inetAddress));	
					builder.setLength(0);
					builder.append( "remote " ).append( InetAddresses.toAddrString( inetAddress ) );
					if( rest != null )
					{
						builder.append( rest );
					}
					cIter.add( builder.toString() );
				}
			}
		}
		return config;
	}
	
	private List<String> stripRemote(List<String> config)
	{
		// Removes remote lines that hold only a host or a host with a numeric port; a remote line
		// carrying further words does not match.
		Pattern remotePattern = Pattern.compile( "remote\\s+(\\S+)(\\s+\\d+)?", Pattern.CASE_INSENSITIVE );
		ListIterator<String> cIter;
		for( cIter = config.listIterator(); cIter.hasNext(); )
		{
			String configLine = cIter.next().trim();
			Matcher remoteMatcher = remotePattern.matcher( configLine );
			if( remoteMatcher.matches() )
			{
				cIter.remove();
			}
		}
		return config;
	}
	
	@SuppressWarnings("resource")
	protected void writeConfig(List<String> config, File targetConfig)
	{
		// Any existing file is deleted first. Lines are written with "\n" endings in the platform
		// default charset.
		if( targetConfig.exists() )
		{
			targetConfig.delete();
		}

		FileOutputStream outputStream = null;
		try
		{
			outputStream = new FileOutputStream( targetConfig );
			IOUtils.writeLines( config, "\n", outputStream );
		}
		catch ( IOException e )
		{
			// Wrapping the IOException unchecked means a write failure propagates out of the
			// constructor instead of leaving a null config.
			throw new RuntimeException( e );
		}
		finally
		{
			IOUtils.closeQuietly( outputStream );
		}
	}

}

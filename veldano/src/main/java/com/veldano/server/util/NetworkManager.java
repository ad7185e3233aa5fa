/*
 * Finds and caches this machine's public and local IP addresses in two static AtomicReferences.
 * getPublicAddress reads the first line from a remote URL and stores it through setServerIp. If
 * that throws, it falls back to getLocalAddress, which fills only the local cache. getLocalAddress
 * tries a connected UDP socket, then a scan of network interfaces, then the local host address.
 * Each getter returns null while its cache still holds the marker it was created with.
 */
package com.veldano.server.util;

import com.veldano.server.stream.util.PortManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkManager {

	private static Logger log = LoggerFactory.getLogger(NetworkManager.class);

	private static final String probeHost = NetworkManagerStrings.decrypt("");

	private static final String echoHost = NetworkManagerStrings.decrypt("");

	private static final AtomicReference<String> serverIp = new AtomicReference<String>(NetworkManagerStrings.decrypt(""));

	private static final AtomicReference<String> serverLocalIp = new AtomicReference<String>(NetworkManagerStrings.decrypt(""));

	public static String getPublicAddress() {
		// The lookup runs again on every call until a value longer than six characters has been
		// stored.
		String val = serverIp.get();
		if (NetworkManagerStrings.decrypt("").equals(val)) {
			BufferedReader in = null;
			try {
				URL whatismyip = new URL(NetworkManagerStrings.decrypt(""));
				URLConnection urlConn = whatismyip.openConnection();
				// Both timeouts are 3000 ms, so an unreachable endpoint delays the caller by a few
				// seconds rather than blocking without limit.
				urlConn.setConnectTimeout(3000);
				urlConn.setReadTimeout(3000);
				in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				String ip = in.readLine();
				log.debug(NetworkManagerStrings.decrypt(""), ip);
				// setServerIp ignores null or short replies, so a blank response leaves the marker
				// in place and this method then returns null.
				setServerIp(ip);
			} catch (Throwable e) {
				log.warn(NetworkManagerStrings.decrypt(""), e);
				// This fallback fills serverLocalIp, not serverIp, so after a failure the public
				// result read below is still the marker and comes back as null.
				getLocalAddress();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						log.warn(NetworkManagerStrings.decrypt(""), e);
					}
				}
			}
		}
		String ip = serverIp.get();
		log.debug(NetworkManagerStrings.decrypt(""), ip);
		// Callers get null, never the marker itself.
		ip = NetworkManagerStrings.decrypt("").equals(ip) ? null : ip;
		log.info(NetworkManagerStrings.decrypt(""), ip);
		return ip;
	}

	public static String getLocalAddress() {
		String val = serverLocalIp.get();
		if (NetworkManagerStrings.decrypt("").equals(val)) {
			String localIp = null;
			try {
				DatagramSocket socket = null;
				try {
					// Connecting a UDP socket sends no packet; it only makes the OS pick a route,
					// so the local address read next is the interface that would reach that host.
					socket = new DatagramSocket();
					socket.connect(InetAddress.getByName(NetworkManagerStrings.decrypt("")), PortManager.findFreeUdpPort());
					localIp = socket.getLocalAddress().getHostAddress();
				} catch (Exception e) {
					log.warn(NetworkManagerStrings.decrypt(""), e);
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception ex) {
						}
					}
				}
				// Reached only when the socket attempt threw or gave no address.
				if (localIp == null) {
					// stop at the first address that is neither loopback, link-local nor site-local
					interfaces: for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							// Site-local addresses (10/8, 172.16/12 and 192.168/16 for IPv4) are
							// skipped too, so a host with only private addresses finds nothing
							// here.
							if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && !inetAddress.isSiteLocalAddress()) {
								localIp = inetAddress.getHostAddress() != null ? inetAddress.getHostAddress() : inetAddress.getHostName();
								log.debug(NetworkManagerStrings.decrypt(""), localIp);
								// The labeled break leaves both loops at once.
								break interfaces;
							}
						}
					}
				}
				if (localIp == null) {
					// Last resort: the address bound to the machine's host name, with getLocalHost
					// called up to twice.
					localIp = InetAddress.getLocalHost().getHostAddress() != null ? InetAddress.getLocalHost().getHostAddress() : InetAddress.getLocalHost().getHostName();
				}
				log.debug(NetworkManagerStrings.decrypt(""), localIp);
				// Stored only if longer than six characters; otherwise the marker stays and null
				// is returned.
				setServerLocalIp(localIp);
			} catch (Exception e) {
				log.warn(NetworkManagerStrings.decrypt(""), e);
			}
		}
		String ip = serverLocalIp.get();
		log.debug(NetworkManagerStrings.decrypt(""), ip);
		ip = NetworkManagerStrings.decrypt("").equals(ip) ? null : ip;
		log.info(NetworkManagerStrings.decrypt(""), ip);
		return ip;
	}

	public static void setServerIp(String newIp) {
		log.debug(NetworkManagerStrings.decrypt(""), newIp);
		if (newIp != null && newIp.length() > 6) {
			serverIp.set(newIp);
		}
	}

	public static void setServerLocalIp(String newIp) {
		log.debug(NetworkManagerStrings.decrypt(""), newIp);
		// Same length rule as setServerIp.
		if (newIp != null && newIp.length() > 6) {
			serverLocalIp.set(newIp);
		}
	}

}

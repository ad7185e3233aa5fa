/*
 * Finds an IP address string for this host by several routes: scanning local network interfaces in
 * two passes, running an external command and reading its output, or reading an environment
 * variable and then a system property. Each lookup swallows its errors and falls back to a decoded
 * default string rather than throwing. Static helpers test an address against decoded prefixes and
 * regular expressions, and build an address from another one's leading part. The class keeps no
 * state, so its methods may be called in any order.
 */
package com.veldano.server.secondscreen.net;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.PatternSyntaxException;

/**
 * Class to handle network utility methods.
 */
public class NetworkUtil {

	/**
	 * Read local IP address
	 * @return String
	 */
	public static String getLocalIpAddress() {

		// 1 get first address not matching any of the excluded patterns
		try {
			// First pass returns the first address, in interface order, whose text matches none of
			// five decoded exclusions: one may appear anywhere in the string, the other four as
			// prefixes. A SocketException ends this pass and moves on to the second.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.getHostAddress().indexOf(MultiScreenStrings.decodeString("")) > -1
							|| inetAddress.getHostAddress().startsWith(MultiScreenStrings.decodeString(""))
							|| inetAddress.getHostAddress().startsWith(MultiScreenStrings.decodeString(""))
							|| inetAddress.getHostAddress().startsWith(MultiScreenStrings.decodeString(""))
							|| inetAddress.getHostAddress().startsWith(MultiScreenStrings.decodeString(""))) {
						continue;
					} else {
						return inetAddress.getHostAddress();
					}

				}
			}
		} catch (SocketException ex) {
		}

		// 2 get first address matching one of the fallback prefixes
		try {
			// Runs only when the first pass found nothing or failed; it enumerates all interfaces
			// again and accepts only addresses starting with one of two decoded prefixes.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.getHostAddress().startsWith(MultiScreenStrings.decodeString(""))
							|| inetAddress.getHostAddress().startsWith(MultiScreenStrings.decodeString(""))) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}

		// Returned when neither pass yields an address.
		return MultiScreenStrings.decodeString("");
	}

	/**
	 * Tests IP address
	 * @param ipAddress
	 * @return boolean
	 */
	public static boolean validAddress(String ipAddress) {
		// False when the decoded marker occurs anywhere in the address, true otherwise; a null
		// argument throws NullPointerException.
		if (ipAddress.indexOf(MultiScreenStrings.decodeString("")) > -1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Tests ip address as valid.
	 * @param ip
	 * @return boolean
	 */
	public static boolean validIpAddress(String ip) {
		return true;
	}

	/**
	 * Get private IP for EC2.
	 * @return String
	 */
	public static String getEC2PrivateIP() {
		// Kept as the result if the process cannot start or reading fails, since any Throwable
		// below is swallowed.
		String ip = MultiScreenStrings.decodeString("");
		ProcessBuilder builder = new ProcessBuilder(MultiScreenStrings.decodeString(""),
				MultiScreenStrings.decodeString(""));
		try {
			Process process = builder.start();
			InputStream ins = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(ins);
			BufferedReader reader = new BufferedReader(isr);

			// Lines are joined with no separator, so output spread over several lines becomes one
			// string.
			StringBuilder sb = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			String output = sb.toString();

			if (validIpAddress(output)) {
				ip = output;
			}
		} catch (Throwable e) {
		}
		return ip;
	}

	/**
	 * Gets IP from ENV.
	 * @return String
	 */
	public static String getEnvIP() {
		String ip = null;
		// The environment variable takes precedence over the system property, and a decoded
		// default is used when neither is set.
		ip = System.getenv(MultiScreenStrings.decodeString(""));
		if (ip == null) {
			ip = System.getProperty(MultiScreenStrings.decodeString(""));
		}
		if (ip == null) {
			ip = MultiScreenStrings.decodeString("");
		}
		return ip;
	}

	/**
	 * IP address is private.
	 * @param ip
	 * @return boolean
	 */
	public static boolean isPrivate(String ip) {
		try {

			boolean result = false;
			// Prints a stack trace and the address to standard output for this prefix; the result
			// is not affected.
			if (ip.startsWith(NetStrings.get(""))) {
				try {
					throw new Exception();
				} catch (Exception e) {
					e.printStackTrace();
					System.out.print(ip + NetStrings.get(""));
				}
			}

			// Only the first matching prefix decides. The last prefix counts as private without a
			// regex check, an address matching no prefix is not private, and a malformed decoded
			// pattern makes the method return false.
			if (ip.startsWith(NetStrings.get(""))) {
				result = ip.matches(NetStrings.get(""));
			} else if (ip.startsWith(NetStrings.get(""))) {
				result = ip.matches(NetStrings.get(""));
			} else if (ip.startsWith(NetStrings.get(""))) {
				result = ip.matches(NetStrings.get(""));
			} else if (ip.startsWith(NetStrings.get(""))) {
				result = true;
			}

			return result;

		} catch (PatternSyntaxException ex) {
			// Syntax error in the regular expression
		}
		return false;
	}

	/**
	 * Creates sub private IP.
	 * @param ip IP address
	 * @return String
	 */
	public static String getPrivateNetworkIP(String ip) {
		String iptrunc = ip.substring(0, ip.lastIndexOf('.') + 1);
		return iptrunc.concat(NetStrings.get(""));
	}

}

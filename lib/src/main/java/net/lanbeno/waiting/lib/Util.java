/*
 * Static helpers that format epoch times, durations and byte counts, hand out unique time-based
 * ids, pick a local IPv4 address, render stack traces, sleep quietly, group ids into dashed blocks
 * and hash strings to lower-case SHA-256 hex. The only mutable state is the last id, guarded by
 * its lock; formId builds on regularId and getSha256 on getDigest.
 */
package net.lanbeno.waiting.lib;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class Util {
	/**
	 * Both formatters use the JVM's default time zone and are shared by every call.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static long id = 0;
	private static Object idLock = new Object();

	public static String epoch2date(long epoch) {
		return DATE_FORMAT.format(new Date(epoch));
	}

	public static String epoch2datetime(long epoch) {
		return DATETIME_FORMAT.format(new Date(epoch));
	}

	public static String datetime() {
		return DATETIME_FORMAT.format(new Date());
	}

	/**
	 * Minutes are not wrapped into hours: 125430 ms gives 12543 centiseconds, 125 seconds and 2
	 * minutes, then remainders 43 and 5, so "02:05.43".
	 */
	public static String millis2String(long millis) {
		long centis = millis / 10;
		long ss = centis / 100;
		long mm = ss / 60;
		centis = centis % 100;
		ss = ss % 60;
		return String.format("%02d:%02d.%02d", mm, ss, centis);
	}

	public static String humanReadableBytes(long bytes) {
		if (bytes <= 0)
			return "";
		if (bytes < 1024)
			return bytes + " B";
		// exp is the floor of the base-1024 logarithm, so 1536 bytes gives exp 1, the unit letter
		// at index 0 and "1.50 KB".
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		return String.format("%.2f %cB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
	}

	public static long createId() {
		synchronized (idLock) {
			// The id is the current time in ms, or the previous id plus one when the clock has not
			// moved past it, so ids never repeat and may run ahead of the clock.
			long ms = System.currentTimeMillis();
			if (ms <= id)
				ms = id + 1;
			id = ms;
			return id;
		}
	}

	public static String getLocalIP() {
		String ip = "";
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				System.err.println(networkInterface.getDisplayName());
				// Later qualifying interfaces overwrite ip, so the result is the first IPv4
				// address of the last interface that passes these filters, or empty if none does
				// or enumeration fails.
				if (networkInterface.isLoopback() || !networkInterface.isUp() || networkInterface.isVirtual() || networkInterface.isPointToPoint())
					continue;
				if (networkInterface.getDisplayName().toLowerCase().contains("virtual"))
					continue;
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address) {
						ip = address.getHostAddress();
						break;
					}
				}
			}
		} catch (Exception ex) {
			Log.out(ex);
		}
		return ip;
	}

	public static String getStackTrace(Throwable t) {
		StringWriter w = new StringWriter();
		PrintWriter pw = new PrintWriter(w);
		// printStackTrace already prints the causes, each once, as "Caused by".
		t.printStackTrace(pw);
		String str = w.toString();
		pw.close();
		return str;
	}

	/**
	 * Any exception, interruption included, is swallowed, so the call may return early with no
	 * sign of it.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
		}
	}

	public static String formId(String id) {
		String regular = regularId(id);
		StringBuilder sb = new StringBuilder();
		int idx = 0;
		// Strict less-than keeps a dash off a final full block: "ab12cd34ef" becomes
		// "AB12-CD34-EF" and "ABCD1234" becomes "ABCD-1234".
		while (idx + 4 < regular.length()) {
			sb.append(regular.substring(idx, idx + 4)).append("-");
			idx += 4;
		}
		if (idx < regular.length())
			sb.append(regular.substring(idx));
		return sb.toString();
	}

	public static String regularId(String id) {
		// After upper-casing, this keeps only digits, A-F and X.
		return id.toUpperCase().replaceAll("[^0-9A-FX]", "");
	}

	public static String getSha256(String msg) {
		return getDigest(msg, "SHA-256");
	}

	private static String getDigest(String msg, String digestAlgorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
			byte[] bytes = md.digest(msg.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Masking with 0xFF avoids negative hex for high bytes, and single digits get a
			// leading zero, so each byte gives exactly two characters.
			for (byte b : bytes) {
				String str = Integer.toHexString(0xFF & b);
				if (str.length() == 1)
					sb.append("0");
				sb.append(str);
			}
			return sb.toString();
		} catch (Exception ex) {
			Log.out(ex);
			return null;
		}
	}
}

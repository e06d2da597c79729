/*
 * Static helpers shared by the app: date and duration formatting, byte-size text, time-based ids,
 * local IPv4 lookup, stack-trace text, id cleaning and grouping, SHA-256 hex digests and writing
 * the process id to a file. The only mutable state is the last issued id, which is read and
 * written only under idLock. The two date formats are shared instances. Errors in the IP lookup,
 * the hashing and the pid-file write are passed to Log.out rather than thrown.
 */
package net.lanbeno.waiting.lib;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class Util {
    /**
     * DATE_FORMAT gives dates only, for example "2024-03-05". DATETIME_FORMAT adds 24-hour time.
     * Both use the default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static String epoch2date(long epoch){
        return DATE_FORMAT.format(new Date(epoch));
    }
    public static String epoch2datetime(long epoch){
        return DATETIME_FORMAT.format(new Date(epoch));
    }
    public static String datetime(){
        return DATETIME_FORMAT.format(new Date());
    }
    /**
     * Splits milliseconds into minutes, seconds and hundredths, and does not wrap minutes into
     * hours. For example, 125340 ms gives 12534 % 100 = 34 hundredths, 125 % 60 = 5 seconds and 2
     * minutes, so "02:05.34".
     */
    public static String millis2String(long millis){
        long centis = (millis / 10) % 100;
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / 1000) / 60;
        return String.format("%02d:%02d.%02d", minutes, seconds, centis);
    }

    /**
     * Zero or negative sizes give an empty string. From 1024 up, the unit comes from the base-1024
     * logarithm. For example, 1536 gives exp 1, unit K and "1.50 KB". The largest long reaches exp
     * 6, which picks the last letter, E.
     */
    public static String humanReadableBytes(long bytes){
        if(bytes <= 0){
            return "";
        }
        int e = 1024;
        if(bytes < e){
            return bytes +" B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(e));
        char u = "KMGTPE".charAt(exp - 1);
        return String.format("%.2f %cB", bytes / Math.pow(e, exp), u);
    }

    /**
     * Last id handed out; it is read and written only while holding idLock.
     */
    private static long id = 0;
    private static Object idLock = new Object();
    // Time-based id, kept strictly increasing so that ids never repeat
    public static long createId() {
        synchronized(idLock){
            long ms = System.currentTimeMillis();
            // Two calls in the same millisecond, or a clock that steps back, get the previous id +
            // 1, so ids can run ahead of the clock. For example, three calls all at ms 1000 get
            // 1000, 1001 and 1002.
            if(ms <= id){
                ms = id + 1;
            }
            id = ms;
            return id;
        }
    }

    /**
     * Interfaces that are down, loopback, virtual, point-to-point or have "virtual" in their name
     * are skipped. The break only leaves the address loop, so later matching interfaces overwrite
     * ip. The result is the first IPv4 address of the last matching interface in enumeration
     * order. Every interface's display name is printed to stderr. An empty string means nothing
     * matched or the lookup threw.
     */
    public static String getLocalIP() {
        String ip = "";
        try{
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while(ifs.hasMoreElements()){
                NetworkInterface nif = ifs.nextElement();
                System.err.println(nif.getDisplayName());
                if(!nif.isLoopback() && nif.isUp() && !nif.isVirtual()
                    && !nif.isPointToPoint() && !nif.getDisplayName().toLowerCase().contains("virtual")) {
                    Enumeration<InetAddress> ifas = nif.getInetAddresses();
                    while(ifas.hasMoreElements()){
                        InetAddress ifa = ifas.nextElement();
                        if(ifa instanceof Inet4Address){
                            ip = ifa.getHostAddress();
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception e){
            Log.out(e);
        }
        return ip;
    }

    public static String getStackTrace(Throwable aThrowable){
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // printStackTrace already prints the causes, each once, as "Caused by".
        aThrowable.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        return stacktrace;
    }

    /**
     * Any exception from Thread.sleep, an interrupt included, is swallowed, so the call can return
     * early with no sign of it.
     */
    public static void sleep(long millis){
        try{
            Thread.sleep(millis);
        }
        catch(Exception e){
        }
    }

    /**
     * Cleans the id with regularId, then puts a dash after every full group of four except the
     * last. So "abcd1234e" becomes "ABCD-1234-E", and "abcd1234" becomes "ABCD-1234" with no
     * trailing dash. An input with no kept characters gives "".
     */
    public static String formId(String id){
        id = regularId(id);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for(; i + 4 < id.length(); i += 4){
            sb.append(id.substring(i, i + 4)).append("-");
        }
        sb.append(id.substring(i));
        return sb.toString();
    }

    public static String regularId(String id){
        // Upper-cases first, then keeps 0-9, A-F and X.
        return id.toUpperCase().replaceAll("[^0-9A-FX]","");
    }

    public static String getSha256(String str){
        return getDigest(str, "SHA-256");
    }
    /**
     * Hex-encodes the digest of the UTF-8 bytes as two lowercase digits per byte, padding a single
     * digit with a zero, so SHA-256 yields 64 characters. On any exception it logs and returns
     * null.
     */
    private static String getDigest(String str, String alg){
        try{
            MessageDigest md = MessageDigest.getInstance(alg);
            byte[] bytes = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for(byte b: bytes){
                String s = Integer.toHexString(b & 0xFF);
                if(s.length() == 1){
                    sb.append("0");
                }
                sb.append(s);
            }
            return sb.toString();
        }
        catch(Exception e){
            Log.out(e);
        }
        return null;
    }

    /**
     * Takes the process id as the part of the runtime name before '@' and writes it as one line to
     * pidPath, replacing that file. The id is returned whether or not the write succeeded.
     */
    public static String createPidFile(String pidPath) {
        String pname = ManagementFactory.getRuntimeMXBean().getName();
        String pid = pname.substring(0, pname.indexOf("@"));
        PrintStream out = null;
        try{
            out = new PrintStream(pidPath);
            out.println(pid);
        }
        catch(Exception e){
            Log.out(e);
            return pid;
        }
        finally{
            if(out != null){
                out.close();
            }
        }
        return pid;
    }
}

/*
 * Prints timestamped lines to standard output, each prefixed with the thread name padded to 12
 * characters. Both methods share one lock. It keeps lines from different threads whole and
 * serializes use of the shared SimpleDateFormat, which needs that across threads.
 */
package net.lanbeno.waiting.lib;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log
{
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
    private static final Object           lock = new Object();

    public static void out(String msg)
    {
        synchronized (lock) {
            System.out.print(sdf.format(new Date()));
            System.out.println(String.format("%-12s %s", Thread.currentThread().getName(), msg));
            System.out.flush();
        }
    }

    public static void out(Throwable th)
    {
        synchronized (lock) {
            System.out.print(sdf.format(new Date()));
            System.out.print(String.format("%-12s", Thread.currentThread().getName()));
            th.printStackTrace(System.out);
            System.out.flush();
        }
    }
}

/*
 * A thread that serves one socket connection with a framed protocol. Each message starts with a
 * writeUTF header "cmd:length", where the length counts the UTF-8 bytes of the body that follows;
 * a subclass reads the body in onReceive via read(int). Files go as a header whose body is the
 * file name, then a long length and the raw bytes. run reads headers until closed or an error and
 * always ends in close, which calls onClose only once. A background thread sends an empty "touch"
 * header every 60 seconds, and received touch headers go to onTouch.
 */
package net.lanbeno.waiting.lib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class LibSocket extends Thread
{
    protected Socket           socket = null;
    protected DataInputStream  in     = null;
    protected DataOutputStream out    = null;

    /**
     * Set once by close under the object lock; the read loop and the touch thread both stop when
     * they see it.
     */
    private boolean closed = false;

    public LibSocket(Socket socket, DataInputStream in, DataOutputStream out)
    {
        this.socket = socket;
        this.in     = in;
        this.out    = out;
    }

    @Override
    public void run()
    {
        try {
            Log.out("(LibSocket " + toString() + " start)");
            onLoop();
        }
        catch (Exception e) {
            Log.out("(LibSocket " + toString() + " error)");
            Log.out(e);
            onLoopError(e);
        }
        finally {
            Log.out("(LibSocket " + toString() + " close)");
            close();
        }
    }

    @Override
    public String toString()
    {
        // Used as the log tag: the remote address while a socket exists, and a fixed name once
        // close has set it to null.
        return socket != null ?
                socket.getRemoteSocketAddress().toString() : "LibSocket";
    }

    /**
     * Each resource is closed in its own try so that one failure does not stop the rest, and its
     * field is nulled in finally. Callable from any thread and more than once.
     */
    public void close()
    {
        try {
            if (in != null) in.close();
        } catch (Exception e) {
            Log.out(e);
        }
        finally {
            in = null;
        }

        try {
            if (out != null) out.close();
        } catch (Exception e) {
            Log.out(e);
        }
        finally {
            out = null;
        }

        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
            Log.out(e);
        }
        finally {
            socket = null;
        }

        // Checking and setting closed under the lock means two threads closing at once run onClose
        // a single time.
        synchronized (this) {
            try {
                if (!closed) {
                    closed = true;
                    onClose();
                }
            } catch (Exception e) {
                Log.out(e);
            }
        }
    }

    protected abstract void onClose() throws Exception;

    protected void onLoopError(Throwable e)
    {
    }

    /**
     * Called with the command name and body length; the subclass has to consume exactly that many
     * bytes, e.g. with read(size), before the loop reads the next header.
     */
    protected abstract void onReceive(String cmd, int size) throws Exception;

    protected void onTouch() throws Exception
    {
    }

    protected void onLoop() throws Exception
    {
        startTouch();

        // readUTF blocks until a header arrives and throws at end of stream, which ends the loop
        // through run's error path.
        while (!closed) {
            String utf = in.readUTF();
            Log.out("(LibSocket " + toString() + " RX cmd) " + utf);

            if (utf.length() == 0) continue;
            // Header "call:42" splits into "call" and "42", giving onReceive("call", 42); a
            // non-touch header without a ':' part throws and ends the connection.
            String[] cmd = utf.split(":");

            if (cmd[0].equals("touch")) {
                onTouch();
            }
            else {
                onReceive(cmd[0], Integer.parseInt(cmd[1]));
            }
        }
    }

    private void startTouch()
    {
        // Keepalive: sleeps in one-second steps so it notices closed within about a second, and
        // sends touch after 60 of them.
        new Thread(() -> {
            while (!closed) {
                for (int i = 0; i < 60; i++) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception ignored) {
                    }
                    if (closed)
                        return;
                }
                // Goes through the synchronized send, so it cannot interleave with another message
                // being written.
                send("touch", "");
            }
        }).start();
    }

    /**
     * Reads exactly len body bytes and decodes them as UTF-8; a negative length throws, and zero
     * returns "" without touching the stream.
     */
    protected String read(int len) throws Exception
    {
        if (len < 0) {
            throw new IOException("Invalid data length: " + len);
        }
        if (len == 0) {
            return "";
        }
        int read = 0;
        // The buffer holds at most 1 MiB, so a 3 MiB body takes at least three reads, each capped
        // by what is left.
        int chunk = Math.min(len, 1024 * 1024);
        byte[] buff = new byte[chunk];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk);
        while (read < len) {
            int n = in.read(buff, 0, Math.min(chunk, len - read));
            // End of stream before len bytes is an error rather than a short result.
            if (n < 0) {
                throw new EOFException();
            }
            bytes.write(buff, 0, n);
            read += n;
            // Computed in long so that 100 times a large count cannot overflow int; 524288 of
            // 1048576 bytes logs 50%.
            Log.out("(LibSocket " + toString() + " RX dat) " + (int) (100L * read / len) + "%");
        }
        String str = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        Log.out("(LibSocket " + toString() + " RX dat) " + str);
        return str;
    }

    /**
     * Receives a long length and then that many raw bytes into dest, reporting the percent to
     * progress when one is given; dest is not closed here.
     */
    protected void read(OutputStream dest, Progress progress) throws Exception
    {
        long len = in.readLong();
        if (len == 0) {
            return;
        }

        long read = 0;
        int chunk = 1024 * 1024;
        byte[] buff = new byte[chunk];
        while (read < len) {
            int n = in.read(buff, 0, (int) Math.min(chunk, len - read));
            dest.write(buff, 0, n);
            read += n;
            float percent = 100.0F * read / len;
            if (progress != null) {
                progress.onProgress(percent);
            }
            Log.out("(LibSocket " + toString() + " RX dat) " + n + " / " + percent + " %");
        }
    }

    /**
     * Writes the header, then the UTF-8 body; the length counts bytes, not characters, so "é"
     * gives 2. Synchronized so that header and body stay together. On IOException the connection
     * is closed and the error is only logged.
     */
    public synchronized void send(String cmd, String body)
    {
        try {
            byte[] buffer = body.getBytes(StandardCharsets.UTF_8);
            String utfcmd = cmd + ":" + buffer.length;

            out.writeUTF(utfcmd);
            Log.out("(LibSocket " + toString() + " TX cmd) " + utfcmd);
            out.flush();

            // An empty body sends only the header, with length 0.
            if (body.isEmpty()) {
                return;
            }

            out.write(buffer);
            Log.out("(LibSocket " + toString() + " TX dat) " + body);
            out.flush();
        }
        catch (IOException e) {
            close();
            Log.out(e);
        }
    }

    /**
     * Writes the long length, then copies from src until len bytes are sent, flushing at the end.
     */
    public synchronized void send(long len, InputStream src, Progress progress) throws IOException
    {
        try {
            out.writeLong(len);
            out.flush();

            if (len == 0) {
                return;
            }

            int chunk = 1024 * 1024;
            long sent = 0;
            byte[] buff = new byte[chunk];
            while (sent < len) {
                int n = src.read(buff);
                out.write(buff, 0, n);
                sent += n;
                float percent = 100.0F * sent / len;
                if (progress != null)
                    progress.onProgress(percent);
                Log.out("(LibSocket " + toString() + " TX dat) " + n + " / " + percent + " %");
            }
            out.flush();
        }
        catch (IOException e) {
            close();
            Log.out(e);
            // Passed on, so that sendFile does not return as if the file had been sent.
            throw e;
        }
    }

    public synchronized void sendFile(String cmd, File file) throws Exception
    {
        // The receiver first sees cmd with the file name as its body, then the long length and the
        // bytes.
        long len = file.length();
        try {
            try (
                    BufferedInputStream stream = new BufferedInputStream(
                            new FileInputStream(file), 1024 * 1024)
            ) {
                // Holding this object's lock across both calls keeps the name header and the file
                // bytes back to back.
                send(cmd, file.getName());
                send(len, stream, null);
            }
        }
        catch (Exception e) {
            Log.out(e);
            throw e;
        }
    }

    public synchronized void sendFile(File file) throws Exception
    {
        long len = file.length();
        try {
            try (
                    BufferedInputStream stream = new BufferedInputStream(
                            new FileInputStream(file), 1024 * 1024)
            ) {
                // Same framing as sendFile(cmd, file), with the command fixed to "file".
                send("file", file.getName());
                send(len, stream, null);
            }
        }
        catch (Exception e) {
            Log.out(e);
            throw e;
        }
    }

    /**
     * Receives the running percent after each chunk, for sending and receiving alike.
     */
    public interface Progress
    {
        void onProgress(float percent);
    }
}

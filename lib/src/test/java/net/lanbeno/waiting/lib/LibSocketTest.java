/*
 * Checks the wire format of LibSocket over in-memory streams. Each message is a writeUTF header
 * "cmd:length" followed by that many body bytes. A file goes out as a file command whose body is
 * its name, followed by an eight-byte length and the raw bytes. Recorder plays such bytes back
 * through run() and logs each callback, and Link fails once a byte limit would be exceeded.
 */
package net.lanbeno.waiting.lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibSocketTest {

    /** A LibSocket over byte streams that records what it receives. */
    static class Recorder extends LibSocket
    {
        /**
         * received gets one entry per callback, and file collects the bytes of a received file.
         */
        final List<String> received = new ArrayList<>();
        final ByteArrayOutputStream file = new ByteArrayOutputStream();

        Recorder(byte[] input, OutputStream output)
        {
            // Passes null as the first argument and wraps the given streams for reading and
            // writing.
            super(null, new DataInputStream(new ByteArrayInputStream(input)), new DataOutputStream(output));
        }

        @Override
        protected void onClose()
        {
        }

        @Override
        protected void onTouch()
        {
            received.add("touch");
        }

        @Override
        protected void onReceive(String cmd, int size) throws Exception
        {
            // read(size) consumes the body. For a file command the body is the name, and
            // read(file, null) then takes the length and the bytes into file.
            received.add(cmd + " " + read(size));
            if (cmd.equals("file")) read(file, null);
        }
    }

    @Test
    void aCommandIsFramedWithTheLengthOfItsBodyInBytes() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Recorder(new byte[0], bytes).send("waits", "{\"now\":\"\uAE40\"}");

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("waits:13", in.readUTF());
        assertEquals("{\"now\":\"\uAE40\"}", new String(in.readAllBytes(), UTF_8));
    }

    @Test
    void aFileIsFramedAsItsNameThenItsLengthAndBytesAndIsReadBack(@TempDir File dir) throws Exception
    {
        File clip = new File(dir, "clip.mp4");
        Files.write(clip.toPath(), new byte[] {1, 2, 3, 4, 5});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Recorder sender = new Recorder(new byte[0], bytes);
        sender.sendFile(clip);
        sender.send("touch", "");
        sender.send("bye", "");

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The body length 8 is the byte length of clip.mp4, and readLong then returns the file
        // length 5.
        assertEquals("file:8", in.readUTF());
        assertEquals("clip.mp4", new String(in.readNBytes(8), UTF_8));
        assertEquals(5, in.readLong());

        Recorder receiver = new Recorder(bytes.toByteArray(), new ByteArrayOutputStream());
        // run reads every message. touch reaches onTouch, and bye, sent last, still reaches
        // onReceive with an empty body.
        receiver.run();
        assertEquals(List.of("file clip.mp4", "touch", "bye "), receiver.received);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, receiver.file.toByteArray());
    }

    /** A connection that takes a number of bytes, counts them, then fails. */
    static class Link extends OutputStream
    {
        /**
         * written counts the accepted bytes. A write that would pass limit throws and adds
         * nothing.
         */
        long written, limit;

        Link(long limit)
        {
            this.limit = limit;
        }

        @Override
        public void write(int b) throws IOException
        {
            // Single bytes go through the same limit check.
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            if (written + len > limit) throw new IOException("connection reset");
            written += len;
        }
    }

    @Test
    void aFileOver2GBIsSentWithItsWholeLength(@TempDir File dir) throws Exception
    {
        File big = new File(dir, "big.mp4");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // One byte over 2 GiB, so the length does not fit in an int; setLength creates the
            // file without writing it.
            file.setLength(2L * 1024 * 1024 * 1024 + 1);
        }
        Link link = new Link(Long.MAX_VALUE);
        new Recorder(new byte[0], link).sendFile(big);
        // "file:7" (2 + 6), "big.mp4" (7), the length (8), then the file
        assertEquals(2 + 6 + 7 + 8 + big.length(), link.written);
    }

    @Test
    void aConnectionLostDuringTheFileFailsTheSend(@TempDir File dir) throws Exception
    {
        File clip = new File(dir, "clip.mp4");
        Files.write(clip.toPath(), new byte[] {1, 2, 3, 4, 5});
        // the command, the name and the length pass; the file's bytes do not
        Recorder sender = new Recorder(new byte[0], new Link(8 + 8 + 8));
        // The failure reaches the caller of sendFile as an IOException.
        assertThrows(IOException.class, () -> sender.sendFile(clip));
    }
}

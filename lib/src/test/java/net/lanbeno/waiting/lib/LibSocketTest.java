package net.lanbeno.waiting.lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibSocketTest {

    /** A LibSocket over byte streams that records what it receives. */
    static class Recorder extends LibSocket
    {
        final List<String> received = new ArrayList<>();
        final ByteArrayOutputStream file = new ByteArrayOutputStream();

        Recorder(byte[] input, ByteArrayOutputStream output)
        {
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
        assertEquals("file:8", in.readUTF());
        assertEquals("clip.mp4", new String(in.readNBytes(8), UTF_8));
        assertEquals(5, in.readLong());

        Recorder receiver = new Recorder(bytes.toByteArray(), new ByteArrayOutputStream());
        receiver.run();
        assertEquals(List.of("file clip.mp4", "touch", "bye "), receiver.received);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, receiver.file.toByteArray());
    }
}

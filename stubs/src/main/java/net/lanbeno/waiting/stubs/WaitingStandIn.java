/*
 * Stand-in, not part of the product: it plays the waiting server, the relay and the display
 * devices, which this project does not hold, on 127.0.0.1:20202 for the caller and user apps.
 * Its arguments are the IDs of the devices that are switched on; a line "off ID" / "on ID" on its
 * standard input switches one. It grants no licence: every device keeps license 0 and first -1.
 */
package net.lanbeno.waiting.stubs;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lanbeno.waiting.lib.Caller;
import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.LibSocket;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.NG;
import net.lanbeno.waiting.lib.User;
import net.lanbeno.waiting.lib.Util;
import net.lanbeno.waiting.lib.Waits;

public class WaitingStandIn
{
    public static final int PORT = 20202;

    /** A simulated display device: its settings, its waiting list and the folder of its files. */
    public static class Device
    {
        public final Client client = new Client();
        public volatile Waits waits = new Waits();
        /** Every name the device has called, in order. */
        public final List<String> called = new CopyOnWriteArrayList<>();
        public final File dir;

        Device(String id, File dataDir)
        {
            client.init();
            client.id = id;
            client.onoff = true;
            waits.client = id;
            dir = new File(dataDir, id);
            dir.mkdirs();
        }
    }

    public final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final ServerSocket server = new ServerSocket();
    private final Gson gson = new Gson();

    public WaitingStandIn(File dataDir, List<String> ids) throws Exception
    {
        for (String arg : ids) {
            String id = Util.regularId(arg);
            devices.put(id, new Device(id, dataDir));
        }
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
        Log.out("(StandIn) listening on " + server.getLocalSocketAddress() + ", devices " + devices.keySet());
        new Thread(this::accept, "StandIn").start();
    }

    private void accept()
    {
        try {
            while (true) {
                Socket socket = server.accept();
                Session session = new Session(socket);
                sessions.add(session);
                session.start();
            }
        }
        catch (Exception e) {
            Log.out("(StandIn) stopped accepting: " + e);
        }
    }

    public void close() throws Exception
    {
        server.close();
        for (Session session : sessions) {
            session.close();
        }
    }

    /** Switches a device on or off and tells every session that has it. */
    public void switchDevice(String id, boolean on)
    {
        Device device = devices.get(Util.regularId(id));
        if (device == null) return;
        device.client.onoff = on;
        sendClient(device);
    }

    /** The device's settings, with the size and free space of the disk its files are saved on. */
    private String clientJson(Device device)
    {
        device.client.total = device.dir.getTotalSpace();
        device.client.free = device.dir.getUsableSpace();
        return gson.toJson(device.client);
    }

    private void sendClient(Device device)
    {
        broadcast(device.client.id, "client", clientJson(device));
    }

    private void broadcast(String id, String cmd, String json)
    {
        for (Session session : sessions) {
            if (session.ids.contains(id)) session.send(cmd, json);
        }
    }

    private class Session extends LibSocket
    {
        final Set<String> ids = new HashSet<>();
        Device upload;

        Session(Socket socket) throws Exception
        {
            super(socket, new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
        }

        @Override
        protected void onReceive(String cmd, int len) throws Exception
        {
            switch (cmd) {
                case "user": {
                    User user = gson.fromJson(read(len), User.class);
                    user.init();
                    login(user.clients, gson.toJson(user));
                    break;
                }
                case "caller": {
                    Caller caller = gson.fromJson(read(len), Caller.class);
                    caller.init();
                    login(Collections.singletonList(caller.client), gson.toJson(caller));
                    break;
                }
                case "waits":
                case "call": {
                    Waits waits = gson.fromJson(read(len), Waits.class);
                    waits.init();
                    if (!ids.contains(waits.client)) break;
                    devices.get(waits.client).waits = waits;
                    if (cmd.equals("call")) {
                        Log.out("(device " + waits.client + ") calls " + waits.now);
                        devices.get(waits.client).called.add(waits.now);
                    }
                    broadcast(waits.client, "waits", gson.toJson(waits));
                    break;
                }
                case "user2":
                    read(len);
                    send("ok", "");
                    break;
                case "start":
                    upload = devices.get(gson.fromJson(read(len), Client.class).id);
                    break;
                case "file": {
                    String name = new File(read(len)).getName();
                    try (OutputStream out = new FileOutputStream(new File(upload.dir, name))) {
                        read(out, null);
                    }
                    break;
                }
                case "finish":
                    finish(gson.fromJson(read(len), Client.class));
                    break;
                default:
                    throw new Exception("unknown cmd: " + cmd);
            }
        }

        private void login(List<String> clients, String json)
        {
            boolean refused = false;
            for (String id : clients) {
                if (!devices.containsKey(id)) {
                    send("ng", gson.toJson(new NG("alert.ng.noclient", id)));
                    refused = true;
                }
            }
            if (refused) {
                close();
                return;
            }
            ids.addAll(clients);
            send("ok", json);
            for (String id : clients) {
                Device device = devices.get(id);
                send("client", clientJson(device));
                send("waits", gson.toJson(device.waits));
            }
        }

        private void finish(Client sent)
        {
            Device device = devices.get(sent.id);
            Client client = device.client;
            client.name = sent.name;
            client.info = sent.info;
            client.host = sent.host;
            client.notice = sent.notice;
            client.rotation = sent.rotation;
            client.logo = sent.logo;
            client.play = sent.play;
            client.play.created = System.currentTimeMillis();
            client.init();
            send("bye", "");
            sendClient(device);
        }

        @Override
        protected void onClose()
        {
            sessions.remove(this);
        }
    }

    public static void main(String[] args) throws Exception
    {
        WaitingStandIn standIn = new WaitingStandIn(new File("stubs-data"), Arrays.asList(args));
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && (words[0].equals("on") || words[0].equals("off"))) {
                standIn.switchDevice(words[1], words[0].equals("on"));
            }
        }
    }
}

/*
 * Runs the caller's link to the server: connect opens a TCP socket on a background thread and
 * wraps it in MySocket, which first sends the local Caller as "caller". Incoming messages are
 * dispatched by command name: "ok" stores and saves the returned Caller and opens the main scene,
 * "ng" shows the refusal, and "client" and "waits" updates go to the main controller. UI work is
 * always handed to the FX thread through Platform.runLater, and a closed link or failed connect
 * returns to the root scene.
 */
package net.lanbeno.waiting.caller;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javafx.application.Platform;

import net.lanbeno.waiting.caller.util.Lang;
import net.lanbeno.waiting.lib.Caller;
import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.LibSocket;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.NG;
import net.lanbeno.waiting.lib.Waits;

public class Server {

	private MySocket socket = null;

	public void connect() {
		new Thread(() -> {
			// The "server" system property overrides the default host.
			String        host    = System.getProperty("server", M.DEBUG ? "192.168.0.36" : "server.example");
			InetSocketAddress sockAddr = new InetSocketAddress(host, 20202);
			Log.out("(Server) connect: " + sockAddr);
			try {
				Socket socket = new Socket();
				// Reads time out after three minutes of silence (1000 * 60 * 3 ms), and the
				// connect attempt gives up after five seconds.
				socket.setSoTimeout(1000 * 60 * 3);
				socket.connect(sockAddr, 5000);
				final DataInputStream  r = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 1024 * 100));
				final DataOutputStream w = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 1024 * 100));
				// Assigned only after a successful connect; until then send drops every message.
				this.socket = new MySocket(socket, r, w);
				this.socket.start();
			} catch (Exception e) {
				Log.out(e);
				// TODO: 切断時の処理を考えて。ここから、アラートを出す、はちょっといまいち
				Platform.runLater(() -> {
					M.app.alert(Lang.getString("alert.cannotconnect.header"), Lang.getString("alert.cannotconnect.failed"));
					M.app.showRootScene();
				});
			}
		}).start();
	}

	private void send(String cmd, String msg) {
		if (this.socket != null) {
			// Each send runs on its own thread so the FX thread never waits on a socket write.
			new Thread(() -> socket.send(cmd, msg)).start();
		}
	}

	public void sendWaits(Waits waits) {
		send("waits", new Gson().toJson(waits));
	}
	public void sendCall(Waits waits) {
		send("call", new Gson().toJson(waits));
	}

	private class MySocket extends LibSocket {

		public MySocket(Socket socket, DataInputStream dataIn, DataOutputStream dataOut) {
			super(socket, dataIn, dataOut);
			// Records the local address as host:port, then sends the Caller through the inherited
			// send before start is called, so it is the first message.
			M.caller.ipLocal = socket.getLocalAddress().getHostAddress() +":"+ socket.getLocalPort();
			send("caller", new Gson().toJson(M.caller));
		}

		@Override
		public String toString() {
			return "MySocket "+ socket.getRemoteSocketAddress();
		}

		@Override
		protected void onReceive(String cmd, int len) throws Exception {
			switch (cmd) {
				case "ok":      onOk(len);      break;
				case "ng":      onNg(len);      break;
				case "client":  onClient(len);  break;
				case "waits":   onWaits(len);   break;
				default:
					Log.out("(Server) unknown cmd: "+ cmd);
					// Any other command is logged and raised to LibSocket's receive handling.
					throw new Exception("unknown cmd: "+ cmd);
			}
		}

		private void onOk(int len) throws Exception {
			// The server's Caller replaces M.caller and is saved, so the next start reads it from
			// caller.txt.
			Caller caller = new Gson().fromJson(read(len), Caller.class);
			caller.init();
			M.caller = caller;
			M.saveCaller();
			Platform.runLater(() -> M.app.showMainScene());
		}
		private void onNg(int len) throws Exception {
			// ng.message is used as a bundle key formatted with ng.reason; an unknown key shows
			// the key text itself.
			NG ng = new Gson().fromJson(read(len), NG.class);
			Platform.runLater(() -> {
				M.app.alert(
						Lang.getString("alert.disconnected.header"),
						Lang.getString(ng.message, ng.reason));
			});
		}
		private void onClient(int len) throws Exception {
			// Parsing and init happen on the socket thread; only the controller update runs on the
			// FX thread.
			Client client = new Gson().fromJson(read(len), Client.class);
			client.init();
			Platform.runLater(() -> M.main.updateClient(client));
		}
		private void onWaits(int len) throws Exception {
			Waits waits = new Gson().fromJson(read(len), Waits.class);
			waits.init();
			Platform.runLater(() -> M.main.updateWaits(waits));
		}

		@Override
		protected void onClose() throws Exception {
			Log.out("(Server) onClose");
			// Any close of the link returns the window to the root scene.
			Platform.runLater(() -> M.app.showRootScene());
		}
	}
}

/*
 * Opens a TCP connection to the waiting server on a background thread, announces the current user,
 * and turns each command the server sends into a JSON-decoded object for the JavaFX thread.
 * MySocket's constructor sends "user" at once, and each incoming command name and payload length
 * arrives in onReceive. An "ok" stores and saves the user and shows the main scene, "client" and
 * "waits" refresh M.main, and "ng" shows an alert. Closing the connection returns to the root
 * scene.
 */
package net.lanbeno.waiting.user;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javafx.application.Platform;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.LibSocket;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.NG;
import net.lanbeno.waiting.lib.User;
import net.lanbeno.waiting.lib.Waits;
import net.lanbeno.waiting.user.util.Lang;

public class Server {

  private MySocket socket = null;

  public void connect() {
    new Thread(() -> {
      InetSocketAddress address =
        new InetSocketAddress(System.getProperty("server", M.DEBUG ? "192.168.0.36" : "server.example"), 20202);
      Log.out("(Server) connect: " + address);
      try {
        Socket sk = new Socket();
        // Reads wait at most 180 seconds, and the connect attempt gives up after 5 seconds.
        sk.setSoTimeout(180000);
        sk.connect(address, 5000);
        DataInputStream _in =
          new DataInputStream(
            new BufferedInputStream(sk.getInputStream(), 102400));
        DataOutputStream _out =
          new DataOutputStream(
            new BufferedOutputStream(sk.getOutputStream(), 102400));
        // The field is set before start(), so sendWaits can use it once the constructor has sent
        // the user record.
        socket = new MySocket(sk, _in, _out);
        socket.start();
      } catch (Exception e) {
        // A failure to connect or to build the streams shows an alert and the root scene.
        Log.out(e);
        Platform.runLater(() -> {
          M.app.alert(Lang.getString("alert.cannotconnect.header"),
            Lang.getString("alert.cannotconnect.failed"));
          M.app.showRootScene();
        });
      }
    }).start();
  }

  public void sendWaits(Waits waits) {
    String s = new Gson().toJson(waits);
    // Nothing is sent until connect has assigned the socket, and the send runs on its own thread
    // so the caller does not wait on the network.
    if (socket != null) new Thread(() -> socket.send("waits", s)).start();
  }

  ///// ===== LibSocket ===== /////

  private class MySocket extends LibSocket {

    public MySocket(Socket sk, DataInputStream _in, DataOutputStream _out) {
      super(sk, _in, _out);
      // ipLocal is filled in as host:port before the next line serializes M.user, so the server
      // receives it in the user record.
      M.user.ipLocal = sk.getLocalAddress().getHostAddress()
        + ":" + sk.getLocalPort();
      send("user", new Gson().toJson(M.user));
    }

    @Override
    public String toString() {
      return "MySocket " + socket.getRemoteSocketAddress();
    }

    @Override
    protected void onReceive(String cmd, int len) throws Exception {
      switch (cmd) {
        case "ok":
          onOk(len);
          break;
        case "ng":
          onNg(len);
          break;
        case "client":
          onClient(len);
          break;
        case "waits":
          onWaits(len);
          break;
        default:
          Log.out("(Server) unknown cmd: " + cmd);
          // An unknown command's payload is never read, so the method throws instead of returning
          // normally.
          throw new Exception("unknown cmd: " + cmd);
      }
    }

    private void onOk(int len) throws Exception {
      User u = new Gson().fromJson(read(len), User.class);
      u.init();
      M.user = u;
      // The decoded user replaces M.user and is saved before the main scene is posted.
      M.saveUser();
      Platform.runLater(() -> M.app.showMainScene());
    }

    private void onNg(int len) throws Exception {
      NG ng = new Gson().fromJson(read(len), NG.class);
      Platform.runLater(() -> {
        // ng.message is used as a bundle key and formatted with ng.reason; an unknown key shows
        // the key text itself.
        M.app.alert(Lang.getString("alert.disconnected.header"),
          Lang.getString(ng.message, ng.reason));
      });
    }

    private void onClient(int len) throws Exception {
      Client c = new Gson().fromJson(read(len), Client.class);
      c.init();
      Platform.runLater(() -> M.main.updateClient(c));
    }

    private void onWaits(int len) throws Exception {
      Waits w = new Gson().fromJson(read(len), Waits.class);
      w.init();
      Platform.runLater(() -> M.main.updateWaits(w));
    }

    @Override
    protected void onClose() throws Exception {
      Log.out("(Server) onClose");
      Platform.runLater(() -> M.app.showRootScene());
    }
  }
}

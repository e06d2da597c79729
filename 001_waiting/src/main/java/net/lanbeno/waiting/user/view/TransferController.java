/*
 * Uploads one client's settings and new media files to a relay server on a background thread,
 * appending progress to the text area. set must run before start, because it fixes the stage and
 * serializes the client to JSON. On connect, "user2" is sent with M.user. The reply "ok" triggers
 * "start", an optional new logo, the new play files and "finish", and "bye" reports completion. ok
 * is enabled on finish or error, and pressing it closes the stage.
 */
package net.lanbeno.waiting.user.view;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import net.lanbeno.waiting.lib.LibSocket;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.user.ClientWrapper;
import net.lanbeno.waiting.user.M;
import net.lanbeno.waiting.user.PlayItemWrapper;
import net.lanbeno.waiting.user.util.Lang;

public class TransferController implements Initializable {

  @FXML
  private TextArea text;
  @FXML
  private Button ok;

  private Stage stage;
  private ClientWrapper client;
  /**
   * Serialized once in set and sent with both "start" and "finish".
   */
  private String json;

  @Override
  public void initialize(URL url, ResourceBundle bundle) {
  }

  public void set(Stage stage, ClientWrapper client) {
    this.stage = stage;
    this.client = client;
    this.json = new Gson().toJson(client.cast());
  }

  @FXML
  private void actionOk() {
    stage.close();
  }

  public void start() {
    Thread thread = new Thread(() -> {
      // The host comes from the "server" system property, with a fallback chosen by M.DEBUG. The
      // port is fixed.
      InetSocketAddress address = new InetSocketAddress(System.getProperty("server", M.DEBUG ? "192.168.0.36" : "relay.example"), 20202);
      Log.out("(TransferController) connect: " + address);

      try {
        append(Lang.getString("transfer.connect"));
        Socket socket = new Socket();
        // Reads time out after 180000 ms (3 minutes). The connect attempt is limited to 5000 ms.
        socket.setSoTimeout(1000 * 60 * 3);
        socket.connect(address, 1000 * 5);
        // Both streams use 102400-byte (1024*100) buffers.
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 1024 * 100));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 1024 * 100));
        new TransferSocket(socket, in, out).start();

      } catch (Exception e) {
        Log.out(e);
        append(Lang.getString("transfer.error"));
        Platform.runLater(() -> this.ok.setDisable(false));
      }
    });
    thread.start();
  }

  private void append(String text) {
    // Called from socket threads, so the update is queued to the FX thread. Selecting the end and
    // replacing the selection appends the text at the end.
    Platform.runLater(() -> {
      this.text.selectEnd();
      this.text.replaceSelection(text);
      this.text.selectEnd();
    });
  }

  private class TransferSocket extends LibSocket {
    public TransferSocket(Socket socket, DataInputStream in, DataOutputStream out) {
      super(socket, in, out);

      // Sent from the constructor. The server's "ok" reply then starts the upload.
      send("user2", new Gson().toJson(M.user));
    }

    @Override
    public String toString() {
      return "TransferSocket " + socket.getRemoteSocketAddress();
    }

    @Override
    protected void onReceive(String cmd, int dataSize) throws Exception {
      switch (cmd) {
        case "ok":
          append(" ok");
          // 전송시작
          transfer();
          break;
        case "bye":
          append(Lang.getString("transfer.finish"));
          Platform.runLater(() -> ok.setDisable(false));
          break;
        default:
          Log.out("(TransferSocket) unknown cmd: " + cmd);
          // Any other command is treated as an error.
          throw new Exception("unknown cmd: " + cmd);
      }
    }

    @Override
    protected void onClose() throws Exception {
      // Runs on the FX thread after any runLater queued earlier, so a "bye" that arrived before
      // the close has already enabled ok.
      Platform.runLater(() -> {
        if (ok.isDisabled()) {
          // 전송창이 정리되기 전이면 에러
          append(Lang.getString("transfer.error"));
          ok.setDisable(false);
        }
      });
    }

    /**
     * Files are gathered first so each message can show its position out of the total; with 3 new
     * files, the messages count 1 of 3 up to 3 of 3.
     */
    private void transfer() throws Exception {
      // 기본 정보
      send("start", json);

      // 새 로고
      if (client.newLogo != null) {
        append(Lang.getString("transfer.logo", client.newLogo.getName()));
        sendFile(client.newLogo);
        append(" ok");
      }

      // 새 플레이 파일
      ArrayList<PlayItemWrapper> newFiles = new ArrayList<>();
      client.playItems.forEach(item -> {
        if (item.newFile != null)
          newFiles.add(item);
      });
      for (int i = 0; i < newFiles.size(); i++) {
        append(Lang.getString("transfer.file",
            i + 1, newFiles.size(),
            newFiles.get(i).newFile.getName()));
        sendFile(newFiles.get(i).newFile);
        append(" ok");
      }

      // 종료
      send("finish", json);
    }
  }
}

/*
 * Edits one device in a form. set wraps a Client in a ClientWrapper and fills the fields and play
 * list, the actions change that wrapper, and actionOk copies the form into it and opens the
 * transfer scene. cw.free tracks storage after the planned changes: adding a file or choosing a
 * logo subtracts its size, and removing or replacing one adds it back. actionOk refuses when free
 * is not positive, unless the id starts with "X". Files come from a chooser or are dropped on the
 * table, where only .mp4, .png, .jpg and .jpeg names are kept.
 */
package net.lanbeno.waiting.user.view;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.PlayItem;
import net.lanbeno.waiting.lib.Util;
import net.lanbeno.waiting.user.ClientWrapper;
import net.lanbeno.waiting.user.M;
import net.lanbeno.waiting.user.PlayItemWrapper;
import net.lanbeno.waiting.user.util.Lang;
import net.lanbeno.waiting.user.util.ScreenInbound;

public class DeviceController extends ScreenInbound {

  @FXML
  private TextField id, name, logo, info, host, noti, rotation, storage, play, license;
  @FXML
  private TableView<PlayItemWrapper> table;
  @FXML
  private TableColumn<PlayItemWrapper, String> columnState, columnSize, columnName, columnTime;

  /**
   * Assigned by set(Client) and read by every action, so set must run first.
   */
  private ClientWrapper cw;

  ///// ===== EVENT ===== /////

  /**
   * @see Initializable
   */
  @Override
  public void initialize(URL location, ResourceBundle bundle) {
    Log.out("(DeviceController) initialize");
    // Registers this controller in M.dev so other code can reach it.
    M.dev = this;
    table.setOnDragOver(event -> {
      // Drags carrying files are accepted so the drop handler runs; other drags are not.
      if (event.getDragboard().hasFiles()) event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
      event.consume();
    });
    table.setOnDragDropped(event -> {
      Dragboard db = event.getDragboard();
      boolean ok = false;
      if (event.getDragboard().hasFiles()) {
        List<File> files = db.getFiles();
        // The loop walks backwards so removals do not shift entries it has not yet checked.
        for (int i = files.size() - 1; i >= 0; i -= 1) {
          String s = files.get(i).getName().toLowerCase();
          if (!s.endsWith(".mp4") && !s.endsWith(".png") && !s.endsWith(".jpg") && !s.endsWith(".jpeg"))
            files.remove(i);
        }
        // The drop reports success even when filtering leaves no files, and add then adds nothing.
        add(files);
        ok = true;
      }
      event.setDropCompleted(ok);
      event.consume();
    });
    columnState.setCellValueFactory(f -> f.getValue().stateProp);
    columnSize.setCellValueFactory(f -> f.getValue().sizeProp);
    columnName.setCellValueFactory(f -> f.getValue().nameProp);
    columnTime.setCellValueFactory(f -> f.getValue().timeProp);
    reset();
  }

  @Override
  public void reset() {
    Log.out("(DeviceController) reset");
    id.setText("");
    name.setText("");
    logo.setText("");
    info.setText("");
    host.setText("");
    noti.setText("");
    rotation.setText("");
    storage.setText("");
    play.setText("");
    license.setText("");
  }

  ///// ===== FUNCTION ===== /////

  public void set(Client c) {
    cw = new ClientWrapper(c);
    id.setText(Util.formId(c.id));
    name.setText(c.name);
    // An empty logo name shows an empty field.
    if (c.logo.name.isEmpty())
      logo.setText("");
    else
      logo.setText("(" + Util.humanReadableBytes(c.logo.size) + ") " + c.logo.name);
    info.setText(c.info);
    host.setText(c.host);
    noti.setText(c.notice);
    rotation.setText(Lang.getString("dev.rotation.value", c.rotation));
    // Used space is total minus free; all three values go through humanReadableBytes into the
    // bundle's usage message.
    String srcUsed = Util.humanReadableBytes(c.total - c.free);
    String srcTotal = Util.humanReadableBytes(c.total);
    String srcFree = Util.humanReadableBytes(c.free);
    storage.setText(Lang.getString("dev.storage.usage", srcUsed, srcTotal, srcFree));
    // A negative created time is shown as a blank field.
    play.setText((c.play.created < 0) ? "" : Util.epoch2datetime(c.play.created));
    license.setText(Util.epoch2date(c.license));
    table.setItems(cw.playItems);
    // New rows equal to the old ones (PlayItem.equals) would keep the old cells and their state.
    table.refresh();
  }

  ///// ===== ACTION ===== /////

  @FXML
  private void actionLogo() {
    // For example, with free at 1000 and a 200-byte device logo, picking a 300-byte file gives
    // 1000 - 300 + 200 = 900. Picking a 100-byte file instead then gives 900 + 300 - 100 = 1100.
    FileChooser fc = new FileChooser();
    fc.setTitle(Lang.getString("app.file.select"));
    // Opens in the last folder that add took files from.
    fc.setInitialDirectory(M.OPEN_DIR);
    FileChooser.ExtensionFilter ef = new FileChooser.ExtensionFilter(Lang.getString("play.type.image"), "*.png", "*.jpg", "*.jpeg");
    fc.getExtensionFilters().add(ef);
    File f = fc.showOpenDialog(M.app.deviceStage);
    // The last pick is refunded first, so each pick is charged only while it is the chosen one.
    if (cw.newLogo != null) cw.free += cw.newLogo.length();
    // A cancelled dialog sets newLogo to null and clears the field. actionOk then replaces the
    // logo with an empty PlayItem.
    cw.newLogo = f;
    if (f == null)
      logo.setText("");
    else {
      logo.setText("(" + Util.humanReadableBytes(f.length()) + ") " + f.getName());
      cw.free -= f.length();
    }
    // The device's logo is refunded once: an empty PlayItem stands in its place from here on.
    cw.free += cw.logo.size;
    cw.logo = new PlayItem();
  }

  @FXML
  private void actionRotation() {
    // The chosen rotation is stored in cw and shown through the bundle's rotation format.
    rotation.setText(Lang.getString("dev.rotation.value", cw.rotation = M.app.choiceRotation(cw.rotation)));
  }

  private void add(List<File> files) {
    // Devices whose id starts with "X" take no play items.
    if (cw.id.startsWith("X")) return;
    if (files != null) {
      files.forEach(f -> {
        for (PlayItemWrapper item : cw.playItems)
          if (Objects.equals(item.name.toLowerCase(), f.getName().toLowerCase())) return;

        PlayItemWrapper piw = new PlayItemWrapper(f);
        // Only items whose time exceeds 1000 are added and charged; the rest are dropped without
        // notice.
        if (piw.time > 1000) {
          cw.playItems.add(piw);
          cw.free -= piw.size;
          // Remembers the folder, which M.saveDir stores once after the loop.
          M.OPEN_DIR = f.getParentFile();
          Platform.runLater(() -> {
            table.getSelectionModel().select(piw);
            table.scrollTo(piw);
          });
        }
      });
      M.saveDir();
    }
  }

  @FXML
  private void actionAdd() {
    FileChooser fc = new FileChooser();
    fc.setTitle(Lang.getString("app.file.select"));
    fc.setInitialDirectory(M.OPEN_DIR);
    FileChooser.ExtensionFilter ef = new FileChooser.ExtensionFilter(Lang.getString("play.type.media"), "*.mp4", "*.png", "*.jpg", "*.jpeg");
    fc.getExtensionFilters().add(ef);
    List<File> files = fc.showOpenMultipleDialog(M.app.deviceStage);
    add(files);
  }

  @FXML
  private void actionUp() {
    int i = table.getSelectionModel().getSelectedIndex();
    if (i > 0) {
      // The item is removed and reinserted one place up, and the selection follows it, so index 2
      // moves to 1.
      PlayItemWrapper item = cw.playItems.remove(i);
      cw.playItems.add(i - 1, item);
      Platform.runLater(() -> {
        table.getSelectionModel().select(i - 1);
        table.scrollTo(i - 1);
      });
    }
  }

  @FXML
  private void actionDown() {
    int i = table.getSelectionModel().getSelectedIndex();
    // Nothing happens for the last row or when nothing is selected (-1).
    if (i >= 0 && i < cw.playItems.size() - 1) {
      PlayItemWrapper item = cw.playItems.remove(i);
      cw.playItems.add(i + 1, item);
      Platform.runLater(() -> {
        table.getSelectionModel().select(i + 1);
        table.scrollTo(i + 1);
      });
    }
  }

  @FXML
  private void actionRemove() {
    int i = table.getSelectionModel().getSelectedIndex();
    if (i >= 0) {
      PlayItemWrapper item = cw.playItems.remove(i);
      cw.free += item.size;
      // The same index, now the following row, is selected only when a row follows.
      if (i < cw.playItems.size())
        Platform.runLater(() -> table.getSelectionModel().select(i));
    }
  }

  @FXML
  private void actionOk() {
    // A free value of exactly 0 is refused too, and the alert shows -free, so free at -500 reports
    // 500 bytes over.
    if (cw.free <= 0 && !cw.id.startsWith("X")) {
      M.app.alert2(Lang.getString("alert.cannotupload.header"),
        Lang.getString("alert.cannotupload.size", Util.humanReadableBytes(-cw.free)));
      return;
    }
    cw.name = name.getText();
    if (cw.newLogo == null) {
      // A logo the dialog never touched still shows in the field and is kept.
      if (logo.getText().isEmpty())
        cw.logo = new PlayItem();
    } else {
      // A new pick overwrites the empty PlayItem left by actionLogo with the file's name and size.
      cw.logo.name = cw.newLogo.getName();
      cw.logo.size = cw.newLogo.length();
    }
    cw.info = info.getText();
    cw.host = host.getText();
    cw.notice = noti.getText();
    // The transfer scene receives the filled wrapper before this window is hidden.
    M.app.showTransferScene(cw);
    M.app.hideDevScene();
  }

  @FXML
  private void actionCancel() {
    // Closes the window without opening the transfer scene.
    M.app.hideDevScene();
  }
}

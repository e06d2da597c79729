/*
 * Shows one accordion pane per device id in M.user.clients, titled with that device's name, and
 * lists the waiting names of the expanded device. A shared control box moves into whichever pane
 * is open. updateClient and updateWaits store incoming Client and Waits objects in the maps on M
 * and redraw. The add and delete actions edit the stored Waits list in place and send the whole
 * list back through M.server. A license check gates the dev screen and adding names, and warns
 * once when a client is first seen.
 */
package net.lanbeno.waiting.user.view;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.Util;
import net.lanbeno.waiting.lib.Waits;
import net.lanbeno.waiting.user.M;
import net.lanbeno.waiting.user.util.Lang;
import net.lanbeno.waiting.user.util.ScreenInbound;

public class MainController extends ScreenInbound {

  @FXML
  private VBox root;
  @FXML
  private Accordion accordion;
  @FXML
  private TitledPane client0;
  @FXML
  private TitledPane client1;
  @FXML
  private TitledPane client2;
  @FXML
  private TitledPane client3;
  @FXML
  private TitledPane client4;
  /**
   * Panes in order, so index i of M.user.clients is shown in pane i. With five panes, reset and
   * _updateClients need at most five ids.
   */
  private ArrayList<TitledPane> clients = new ArrayList<>();
  @FXML
  private VBox control;
  @FXML
  private Label summary;
  @FXML
  private ListView<String> list;
  @FXML
  private TextField name;

  public void initialize(URL url, ResourceBundle bundle) {
    Log.out("(MainController) initialize");
    M.main = this;

    clients.add(client0);
    clients.add(client1);
    clients.add(client2);
    clients.add(client3);
    clients.add(client4);
    ((VBox) client0.getContent()).getChildren().remove(control);
    // Runs on every change of the open pane: control leaves the old pane before joining the new
    // one, then the list is refilled for the new pane's device.
    accordion.expandedPaneProperty().addListener((value, oldPane, newPane) -> {
      if (oldPane != null)
        ((VBox) oldPane.getContent()).getChildren().remove(control);
      if (newPane != null)
        ((VBox) newPane.getContent()).getChildren().add(control);

      _updateWaits();
    });
    list.setCellFactory(view -> new WaitsCell());

    reset();
  }

  @Override
  public void reset() {
    Log.out("(MainController) reset");

    _updateClients();
    _updateWaits();

    // Only the first M.user.clients.size() panes are shown. Expanding client0 fires the listener
    // above, which places control and loads that device's waits.
    accordion.getPanes().clear();
    for (int i = 0; i < M.user.clients.size(); i++)
      accordion.getPanes().add(clients.get(i));
    accordion.setExpandedPane(client0);

    requestScreenInbound();
  }

  /**
   * A license of 0 means a trial that lasts 86400000 ms (24 hours) from client.first. Any other
   * value is an expiry time in milliseconds. This returns false only when the trial or license has
   * run out; otherwise it may warn and still returns true. Example: an expiry 30 hours away is not
   * under now+24h but is under now+48h, so the 48-hour warning shows and true is returned.
   */
  private boolean _checkLicense(Client client) {
    if (client.license == 0L) {
      if (client.first < System.currentTimeMillis() - 86400000L) {
        M.app.alert(Lang.getString("alert.license.header.limit", client.id), Lang.getString("alert.license.ask"));
        return false;
      } else {
        M.app.alert(Lang.getString("alert.license.header.trial", client.id), Lang.getString("alert.license.ask"));
        return true;
      }
    } else if (client.license < System.currentTimeMillis()) {
      M.app.alert(Lang.getString("alert.license.header.limit", client.id), Lang.getString("alert.license.ask"));
      return false;
    } else if (client.license < System.currentTimeMillis() + 86400000L) {
      M.app.alert(Lang.getString("alert.license.header.impend", client.id, 24), Lang.getString("alert.license.ask"));
      return true;
    } else if (client.license < System.currentTimeMillis() + 86400000L * 2) {
      M.app.alert(Lang.getString("alert.license.header.impend", client.id, 48), Lang.getString("alert.license.ask"));
      return true;
    } else if (client.license < System.currentTimeMillis() + 86400000L * 3) {
      M.app.alert(Lang.getString("alert.license.header.impend", client.id, 72), Lang.getString("alert.license.ask"));
      return true;
    } else
      return true;
  }

  private void _updateClients() {
    for (int i = 0; i < M.user.clients.size(); i++) {
      String id = M.user.clients.get(i);
      Client client = M.clients.get(id);
      TitledPane pane = clients.get(i);

      pane.setUserData(id);
      if (client != null) {
        // A device with an empty name shows its formatted id instead.
        pane.setText(!client.name.isEmpty() ? client.name : Util.formId(id));
        // Devices that are off get a grey title.
        pane.setStyle(client.onoff ? "" : "-fx-text-fill: gray;");
      } else {
        // The id is known but no Client has arrived yet, so the title stays blank.
        pane.setText("");
        pane.setStyle("");
      }
    }
  }

  public void updateClient(Client client) {
    Log.out("(MainController) updateClient");

    // Warns only on the first arrival of an id, so repeated updates for a known device raise no
    // alert.
    if (M.clients.get(client.id) == null)
      _checkLicense(client);
    M.clients.put(client.id, client);
    _updateClients();
  }

  /**
   * Looks up the waits by the expanded pane's user data, which holds the device id. When no pane
   * is expanded, the list and summary are left as they are.
   */
  private void _updateWaits() {
    TitledPane pane = accordion.getExpandedPane();
    if (pane != null) {
      list.getItems().clear();
      Waits waits = M.waits.get(pane.getUserData());
      if (waits != null) {
        list.getItems().addAll(waits.list);
        // The summary shows the count in list and the count in keep.
        summary.setText(Lang.getString("main.waits.summary", waits.list.size(), waits.keep.size()));
      } else {
        summary.setText("");
      }
    }
  }

  public void updateWaits(Waits waits) {
    Log.out("(MainController) updateWaits");
    M.waits.put(waits.client, waits);
    _updateWaits();
  }

  @FXML
  private void actionDev() {
    TitledPane pane = accordion.getExpandedPane();
    Client client = M.clients.get(pane.getUserData());
    if (!_checkLicense(client))
      return;
    M.dev.set(client);
    M.app.showDevScene();
  }

  /**
   * Checks run in order: license, device online, non-empty name, and a list already received. The
   * field is cleared only after the send.
   */
  @FXML
  private void actionAdd() {
    TitledPane pane = accordion.getExpandedPane();
    Client client = M.clients.get(pane.getUserData());
    if (!_checkLicense(client))
      return;

    if (!client.onoff)
      return;

    String text = name.getText();
    if (text.isEmpty())
      return;

    Waits waits = M.waits.get(pane.getUserData());
    // No list has arrived for this device yet: the name stays in the field.
    if (waits == null)
      return;
    // Mutates the stored Waits in place and then sends the whole list, not just the new name.
    waits.list.add(text);
    M.server.sendWaits(waits);
    name.setText("");
  }

  /**
   * index is the row of the pressed cell. The dialog shows it 1-based.
   */
  private void actionDelete(int index) {
    TitledPane pane = accordion.getExpandedPane();
    if (!M.clients.get(pane.getUserData()).onoff)
      return;

    Waits waits = M.waits.get(pane.getUserData());
    String target = waits.list.get(index);
    if (!M.app.alert(Lang.getString("alert.waits.delete.header"), Lang.getString("alert.waits.delete.target", index + 1, target)))
      return;

    // Checked again because the client and its waits may have changed while the confirmation
    // dialog was open. The confirmed name is removed from the latest list, where it now stands.
    if (!M.clients.get(pane.getUserData()).onoff)
      return;
    waits = M.waits.get(pane.getUserData());
    // Example: "Kim" was at index 2 when confirmed, but the list changed to [A, Kim, B]. Index 2
    // now holds B, so indexOf finds 1. If the name is gone, indexOf gives -1 and nothing is
    // removed. With duplicates, the first match is taken.
    if (index >= waits.list.size() || !waits.list.get(index).equals(target))
      index = waits.list.indexOf(target);
    if (index < 0)
      return;
    waits.list.remove(index);
    M.server.sendWaits(waits);
  }

  /**
   * Each row shows "n. name" and a delete button, which the growing empty pane pushes to the right
   * edge.
   */
  private class WaitsCell extends ListCell<String> {
    HBox hbox = new HBox();
    Label label = new Label("");
    Pane pane = new Pane();
    Button delete = new Button(Lang.getString("main.waits.delete"));

    public WaitsCell() {
      hbox.setAlignment(Pos.CENTER_LEFT);
      HBox.setHgrow(pane, Priority.ALWAYS);
      hbox.setPadding(new Insets(0, -6, 0, 0));
      hbox.getChildren().addAll(label, pane, delete);
      // getIndex is read at click time, so a reused cell deletes the row it currently shows.
      delete.setOnAction(event -> actionDelete(getIndex()));
    }

    @Override
    protected void updateItem(String item, boolean empty) {
      super.updateItem(item, empty);
      // Text and graphic are cleared first so a reused cell that becomes empty shows nothing.
      setText(null);
      setGraphic(null);

      if (item != null && !empty) {
        label.setText(String.format("%d. %s", getIndex() + 1, item));
        setGraphic(hbox);
      }
    }
  }
}

/*
 * Collects up to five device ids in text fields and reformats each with Util.formId as it is
 * typed. Start normalizes the ids with Util.regularId, stores them in M.user.clients and calls
 * M.server.connect. reset rebuilds the fields from M.user.clients and enables the screen again,
 * and plus reveals the next hidden field.
 */
package net.lanbeno.waiting.user.view;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.Util;
import net.lanbeno.waiting.user.M;
import net.lanbeno.waiting.user.util.Lang;
import net.lanbeno.waiting.user.util.ScreenInbound;

public class RootController extends ScreenInbound {

  @FXML
  private VBox root;
  @FXML
  private TextField id0;
  @FXML
  private TextField id1;
  @FXML
  private TextField id2;
  @FXML
  private TextField id3;
  @FXML
  private TextField id4;
  /**
   * Same order as M.user.clients, so saved id i fills field i.
   */
  private ArrayList<TextField> ids = new ArrayList<>();
  @FXML
  private Button plus;
  @FXML
  private Button start;

  public void initialize(URL url, ResourceBundle bundle) {
    Log.out("(RootController) initialize");
    M.root = this;

    ids.add(id0);
    ids.add(id1);
    ids.add(id2);
    ids.add(id3);
    ids.add(id4);
    // Each field gets its own anonymous listener, so `this` inside it is the exact listener to
    // remove and re-add.
    ids.forEach(id -> id.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
        // 입력된 아이디 형식 맞추기 (재귀 방지를 위해 리스너 잠시 해제)
        Platform.runLater(() -> {
          id.textProperty().removeListener(this);
          String text = Util.formId(newValue);
          id.setText(text);
          // Formatting can change the text length, so the caret is put at the end explicitly to
          // keep typing flowing.
          id.positionCaret(text.length());
          id.textProperty().addListener(this);
        });
      }
    }));


    reset();
  }

  @Override
  public void reset() {
    Log.out("(RootController) reset");

    // Every field is hidden and cleared first, so no ids from an earlier list remain visible.
    for (TextField id : ids) {
      id.setVisible(false);
      id.setManaged(false);
      id.setText("");
    }
    // plus hid itself when the fifth field was shown; with the fields hidden it is needed again.
    plus.setVisible(true);
    plus.setManaged(true);
    if (M.user.clients.isEmpty()) {
      // With no saved ids, only the first field is offered.
      ids.get(0).setVisible(true);
      ids.get(0).setManaged(true);

    } else {
      for (int i = 0; i < M.user.clients.size(); i++) {
        ids.get(i).setVisible(true);
        ids.get(i).setManaged(true);
        ids.get(i).setText(M.user.clients.get(i));
      }
      // Deferred so focus is requested after the revealed fields are laid out. With saved ids, the
      // user can press start straight away.
      Platform.runLater(() -> start.requestFocus());
    }

    // Undoes the disable done by actionStart.
    root.setDisable(false);
    requestScreenInbound();
  }

  @FXML
  private void actionPlus() {
    // Reveals the first hidden field from id1 to id4 in turn. Once all are visible, a press
    // changes nothing.
    if (!id1.isVisible()) {
      id1.setVisible(true);
      id1.setManaged(true);
      id1.requestFocus();
    } else if (!id2.isVisible()) {
      id2.setVisible(true);
      id2.setManaged(true);
      id2.requestFocus();
    } else if (!id3.isVisible()) {
      id3.setVisible(true);
      id3.setManaged(true);
      id3.requestFocus();
    } else if (!id4.isVisible()) {
      id4.setVisible(true);
      id4.setManaged(true);
      id4.requestFocus();
      plus.setVisible(false);
      plus.setManaged(false);
    }

    // Grows the window to fit the new field unless it is maximized.
    if (!M.app.primaryStage.isMaximized())
      M.app.primaryStage.sizeToScene();
  }

  @FXML
  private void actionStart() {
    ArrayList<String> clients = new ArrayList<>();
    clients.add(Util.regularId(id0.getText()));
    clients.add(Util.regularId(id1.getText()));
    clients.add(Util.regularId(id2.getText()));
    clients.add(Util.regularId(id3.getText()));
    clients.add(Util.regularId(id4.getText()));
    // Loops backwards so removing an entry does not shift entries not yet checked. Example:
    // ["a","","b","",""] becomes ["a","b"], closing the gaps.
    for (int i = clients.size() - 1; i >= 0; i--)
      if (clients.get(i).isEmpty())
        clients.remove(i);
    if (clients.isEmpty()) {
      M.app.alert(Lang.getString("alert.cannotstart.header"), Lang.getString("alert.cannotstart.noid"));
      return;
    }

    // The screen stays disabled until reset runs again.
    root.setDisable(true);
    M.user.clients = clients;
    M.server.connect();
  }
}

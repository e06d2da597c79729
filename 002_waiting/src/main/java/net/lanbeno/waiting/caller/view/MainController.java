/*
 * Drives the caller's main screen: it shows the number now being called plus the waiting and kept
 * lists, and turns button presses into requests. updateWaits stores the incoming Waits in M.waits
 * and rebuilds the view from it. The actions never edit the view; each builds a new Waits from
 * M.waits, moves one entry between now, list and keep, and hands it to M.server, with sendCall
 * when a number is called and sendWaits otherwise. The row buttons come from WaitCell and
 * KeepCell.
 */
package net.lanbeno.waiting.caller.view;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import net.lanbeno.waiting.caller.M;
import net.lanbeno.waiting.caller.util.Lang;
import net.lanbeno.waiting.caller.util.ScreenInbound;
import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.Waits;

public class MainController extends ScreenInbound
{
    @FXML private Label       now;
    @FXML private ListView<String> list;
    @FXML private ListView<String> keep;
    @FXML private TitledPane       titleWait;
    @FXML private TitledPane       titleKeep;

    /**
     * Registers itself in M.main, installs the row renderers and shows whatever M.waits already
     * holds.
     */
    public void initialize(URL url, ResourceBundle rb)
    {
        Log.out("(MainController) initialize");
        M.main = this;

        list.setCellFactory(param -> new WaitCell());
        keep.setCellFactory(param -> new KeepCell());

        reset();
    }

    @Override
    public void reset()
    {
        Log.out("(MainController) reset");
        // Before any Waits has arrived M.waits is null, and the label is blanked.
        if (M.waits == null) {
            now.setText("");
        }
        else {
            now.setText(M.waits.now);
        }
    }

    public void updateClient(Client client)
    {
        Log.out("(MainController) updateClient");
        // Only our own client going off counts; updates about other clients, or ours coming on,
        // are ignored.
        if (Objects.equals(client.id, M.caller.client) && !client.onoff) {
            M.app.alert(
                    Lang.getString("alert.disconnected.header"),
                    Lang.getString("alert.disconnected.devoff"));
            M.app.showRootScene();
        }
    }

    public void updateWaits(Waits waits)
    {
        Log.out("(MainController) updateWaits");
        M.waits = waits;
        now.setText(waits.now);
        // Both lists are cleared and refilled, not merged; the titles then get the counts, e.g. a
        // list of three formats the wait title with 3.
        list.getItems().clear();
        list.getItems().addAll(waits.list);
        keep.getItems().clear();
        keep.getItems().addAll(waits.keep);
        titleWait.setText(Lang.getString("main.waits.wait.title", waits.list.size()));
        titleKeep.setText(Lang.getString("main.waits.keep.title", waits.keep.size()));
    }

    /**
     * Sends the state unchanged to call the same number again; does nothing when there is no
     * snapshot or now is empty.
     */
    @FXML private void actionRecall()
    {
        if (M.waits != null && !M.waits.now.isEmpty()) {
            Waits waits = new Waits(M.waits);
            M.server.sendCall(waits);
        }
    }

    /**
     * Moves now to the end of keep: now "12", keep ["7"] becomes now "", keep ["7", "12"].
     */
    @FXML private void actionKeep()
    {
        if (M.waits != null && !M.waits.now.isEmpty()) {
            Waits waits = new Waits(M.waits);
            waits.keep.add(waits.now);
            waits.now = "";
            M.server.sendWaits(waits);
        }
    }

    /**
     * Takes entry index out of the waiting list as the new now; the old now is overwritten, not
     * kept. List [A, B, C] with index 1 gives now B, list [A, C].
     */
    private void actionWaitCall(int index)
    {
        Waits waits = new Waits(M.waits);
        waits.now = waits.list.remove(index);
        M.server.sendCall(waits);
    }

    /**
     * Appends the removed entry to keep; nothing is called.
     */
    private void actionWaitKeep(int index)
    {
        Waits waits = new Waits(M.waits);
        waits.keep.add(waits.list.remove(index));
        M.server.sendWaits(waits);
    }

    private void actionKeepCall(int index)
    {
        Waits waits = new Waits(M.waits);
        waits.now = waits.keep.remove(index);
        M.server.sendCall(waits);
    }

    /**
     * Drops a kept entry without calling it.
     */
    private void actionKeepDelete(int index)
    {
        Waits waits = new Waits(M.waits);
        waits.keep.remove(index);
        M.server.sendWaits(waits);
    }

    /**
     * Row renderer: a numbered label, a spacer that takes all spare width, then the call and keep
     * buttons.
     */
    private class WaitCell extends ListCell<String>
    {
        HBox   hbox  = new HBox();
        Label  label = new Label("");
        Pane   pane  = new Pane();
        Button call  = new Button(Lang.getString("main.waits.call"));
        Button keep  = new Button(Lang.getString("main.waits.keep"));

        public WaitCell()
        {
            super();
            hbox.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(pane, Priority.ALWAYS);
            hbox.setPadding(new Insets(0, -6, 0, 0));
            hbox.getChildren().addAll(label, pane, call, keep);
            HBox.setMargin(call, new Insets(0, 4, 0, 4));

            // getIndex() is read at click time because cells are reused for different rows.
            call.setOnAction((event) -> actionWaitCall(getIndex()));
            keep.setOnAction((event) -> actionWaitKeep(getIndex()));
        }

        @Override
        protected void updateItem(String item, boolean empty)
        {
            super.updateItem(item, empty);
            // Cleared first so that a reused cell with no item shows nothing.
            setText(null);
            setGraphic(null);

            if (item != null && !empty) {
                // Numbered from one: index 0 with "A" shows "1. A".
                label.setText(String.format("%d. %s", getIndex() + 1, item));
                setGraphic(hbox);
            }

            // Only the first entry's call button carries the "def" style
            if (getIndex() == 0) {
                if (!call.getStyleClass().contains("def")) {
                    call.getStyleClass().add("def");
                }
            }
            else {
                call.getStyleClass().remove("def");
            }
        }
    }

    /**
     * Same layout as WaitCell, with delete instead of keep, acting on the keep list.
     */
    private class KeepCell extends ListCell<String>
    {
        HBox   hbox   = new HBox();
        Label  label  = new Label("");
        Pane   pane   = new Pane();
        Button call   = new Button(Lang.getString("main.waits.call"));
        Button delete = new Button(Lang.getString("main.waits.delete"));

        public KeepCell()
        {
            super();
            hbox.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(pane, Priority.ALWAYS);
            hbox.setPadding(new Insets(0, -6, 0, 0));
            hbox.getChildren().addAll(label, pane, call, delete);
            HBox.setMargin(call, new Insets(0, 4, 0, 4));

            call.setOnAction((event) -> actionKeepCall(getIndex()));
            delete.setOnAction((event) -> actionKeepDelete(getIndex()));
        }

        @Override
        protected void updateItem(String item, boolean empty)
        {
            super.updateItem(item, empty);
            setText(null);
            setGraphic(null);

            if (item != null && !empty) {
                label.setText(String.format("%d. %s", getIndex() + 1, item));
                setGraphic(hbox);
            }
        }
    }
}

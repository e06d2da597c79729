/*
 * Start screen where the user enters the client id to connect to. Typed text is reformatted
 * through Util.formId as it changes. reset refills the field from M.caller.client and re-enables
 * the form. actionStart stores the id, normalized by Util.regularId, in M.caller.client, disables
 * the form and asks M.server to connect.
 */
package net.lanbeno.waiting.caller.view;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import net.lanbeno.waiting.caller.M;
import net.lanbeno.waiting.caller.util.Lang;
import net.lanbeno.waiting.caller.util.ScreenInbound;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.Util;

public class RootController extends ScreenInbound
{
    @FXML private VBox root;
    @FXML private TextField id;
    @FXML private Button start;

    public void initialize(URL url, ResourceBundle rb)
    {
        Log.out("(RootController) initialize");
        M.root = this;

        // Reformat the typed id; the listener is detached while the text is rewritten
        id.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                // Deferred so the text is not changed from inside its own change notification; the
                // caret is then put at the end of the reformatted text.
                Platform.runLater(() -> {
                    id.textProperty().removeListener(this);
                    String s = Util.formId(newValue);
                    id.setText(s);
                    id.positionCaret(s.length());
                    id.textProperty().addListener(this);
                });
            }
        });

        reset();
    }

    @Override
    public void reset()
    {
        Log.out("(RootController) reset");
        id.setText(M.caller.client);
        if (!M.caller.client.isEmpty()) {
            // With an id already stored, focus goes to the start button, deferred to a later
            // pulse.
            Platform.runLater(() -> start.requestFocus());
        }
        root.setDisable(false);
        requestScreenInbound();
    }

    @FXML private void actionStart()
    {
        if (id.getText().isEmpty()) {
            M.app.alert(
                    Lang.getString("alert.cannotstart.header"),
                    Lang.getString("alert.cannotstart.noid"));
            return;
        }
        // The form stays disabled while connecting; reset is what enables it again.
        root.setDisable(true);
        M.caller.client = Util.regularId(id.getText());
        M.server.connect();
    }
}

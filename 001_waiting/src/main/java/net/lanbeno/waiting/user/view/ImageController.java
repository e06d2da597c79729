/*
 * Dialog controller that shows an image and lets the user edit its display time as minutes plus
 * seconds. set must run before actionOk, which reads both fields into milliseconds and closes the
 * stage. getTime returns that total afterwards.
 */
package net.lanbeno.waiting.user.view;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import net.lanbeno.waiting.lib.Log;

public class ImageController implements Initializable {

  @FXML
  private ImageView image;
  @FXML
  private TextField min, sec;

  private Stage stage;
  /**
   * Stays 0 until actionOk runs, and is also 0 if the fields cannot be parsed.
   */
  private long time;

  public void initialize(URL location, ResourceBundle resources) {
  }

  public void set(Stage stage, File file, long time) {
    this.stage = stage;
    image.setImage(new Image(file.toURI().toString()));
    // For example, 75250 gives ms 250, min 1 and sec 15, shown as "1" and "15.25".
    long ms = time % 1000;
    long min = time / 1000 / 60;
    long sec = time / 1000 % 60;
    this.min.setText(String.valueOf(min));
    // Locale.ROOT keeps the decimal point that Float.valueOf in actionOk reads back.
    this.sec.setText(String.format(Locale.ROOT, "%.2f", (double) sec + (double) ms / 1000));
  }

  @FXML
  public void actionOk() {
    try {
      // "1" and "15.25" give 60000 + 15250 = 75250; text that does not parse sets the time to 0.
      time = Long.valueOf(min.getText()) * 60 * 1000 + (long) (Float.valueOf(sec.getText()) * 1000);
    } catch (Exception e) {
      Log.out(e);
      time = 0;
    }
    stage.close();
  }

  public long getTime() {
    return time;
  }
}

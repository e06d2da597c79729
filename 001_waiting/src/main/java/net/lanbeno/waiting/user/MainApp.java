/*
 * JavaFX entry point of the user app. start loads the root, main and device layouts once into
 * three scenes. The primary window then swaps between the root and main scenes, while the device
 * scene lives in a separate window that is created on demand and dropped when closed. Dialogs for
 * confirmations, rotation choice, image display time and transfers block the caller with
 * showAndWait, window-modal to the primary or device window. getTime reads a video's length from
 * its MP4 header or asks the user how long an image should show.
 */
package net.lanbeno.waiting.user;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.Util;
import net.lanbeno.waiting.user.util.Lang;
import net.lanbeno.waiting.user.view.ImageController;
import net.lanbeno.waiting.user.view.TransferController;

public class MainApp extends Application{
    public Stage primaryStage, deviceStage;
    private Scene rootScene, mainScene, devScene;

    @Override
    public void start(Stage primaryStage) throws Exception {
        System.setProperty("prism.lcdtext", "false");
        // Other classes reach this instance through M.app; it is set before the layouts and their
        // controllers are loaded.
        M.app = this;
        this.primaryStage = primaryStage;

        primaryStage.setAlwaysOnTop(true);
        primaryStage.getIcons().add(M.ICON);
        primaryStage.setTitle(Lang.getString("app.title")+" (v."+M.VER+"."+M.VERSION+")");
        // Closing the main window ends the whole process, including the device window and any
        // running threads, not just the JavaFX toolkit.
        primaryStage.setOnCloseRequest(e -> {
            Platform.exit();
            System.exit(0);
        });
        // When the window leaves the maximised state, it is resized to fit its current scene.
        primaryStage.maximizedProperty().addListener((prop, old, flag) -> {
            Log.out("(App) maximized="+flag);
            if(!flag){
                primaryStage.sizeToScene();
            }
        });

        try{
            // The three scenes are built once and reused, and each layout gets the Lang bundle for
            // its text. showRootScene at the end calls M.root.reset, so M.root has to be assigned
            // by the time loading finishes.
            FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/RootLayout.fxml"), Lang.bundle);
            Parent root = loader.load();
            rootScene = new Scene(root);

            loader = new FXMLLoader(MainApp.class.getResource("view/MainLayout.fxml"), Lang.bundle);
            Parent main = loader.load();
            mainScene = new Scene(main);

            loader = new FXMLLoader(MainApp.class.getResource("view/DeviceLayout.fxml"), Lang.bundle);
            Parent dev = loader.load();
            devScene = new Scene(dev);
        }
        catch(Exception e){
            Log.out(e);
            // Passed on, so the start fails with the layout's own error.
            throw e;
        }
        Lang.setStyleSheet(rootScene);
        Lang.setStyleSheet(mainScene);
        Lang.setStyleSheet(devScene);

        showRootScene();
    }

    public void showRootScene(){
        Log.out("(App) show RootScene");
        showScene(rootScene);
        // reset runs after the scene is shown, every time the app returns to the root scene.
        M.root.reset();
    }
    public void showMainScene(){
        Log.out("(App) show MainScene");
        showScene(mainScene);
        M.main.reset();
    }
    /**
     * Every switch resizes the window to the new scene and centres it again.
     */
    private void showScene(Scene scene){
        primaryStage.setScene(scene);
        primaryStage.show();
        primaryStage.sizeToScene();
        primaryStage.centerOnScreen();
    }
    /**
     * Does nothing while a device window is open. Closing that window from its title bar clears
     * deviceStage, so the next call builds a new Stage around the same devScene.
     */
    public void showDevScene(){
        if(deviceStage == null){
            deviceStage = new Stage();
            deviceStage.setScene(devScene);
            deviceStage.initOwner(null);
            deviceStage.setAlwaysOnTop(true);
            deviceStage.getIcons().add(M.ICON);
            deviceStage.setTitle(Lang.getString("main.devices"));
            deviceStage.show();
            deviceStage.sizeToScene();
            deviceStage.centerOnScreen();
            deviceStage.setOnCloseRequest(e -> {
                deviceStage = null;
            });
        }
    }
    /**
     * Stage.close does not fire the close-request handler, so deviceStage is cleared here as well.
     */
    public void hideDevScene(){
        if(deviceStage != null){
            deviceStage.close();
            deviceStage = null;
        }
    }
    public boolean alert(String header, String content){
        return _alert(primaryStage, header, content);
    }
    /**
     * Owned by the device window. When none is open the owner is null, so the dialog has no owner.
     */
    public boolean alert2(String header, String content){
        return _alert(deviceStage, header, content);
    }
    /**
     * Replaces the default buttons with localised OK and Cancel, styles OK with the "def" class
     * and uses the current date and time as the title. Returns true only for OK. Closing from the
     * title bar counts as Cancel because a cancel-type button is present, so the Optional from
     * showAndWait has a value.
     */
    private boolean _alert(Stage owner, String header, String content){
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.initModality(Modality.WINDOW_MODAL);
        a.initOwner(owner);
        a.setTitle(Util.datetime());
        a.setHeaderText(header);
        a.setContentText(content);
        ButtonType ok = new ButtonType(Lang.getString("app.ok"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(Lang.getString("app.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        DialogPane dp = a.getDialogPane();
        dp.getButtonTypes().clear();
        dp.getButtonTypes().addAll(ok, cancel);
        ((Button)dp.lookupButton(ok)).getStyleClass().add("def");
        Stage s = (Stage)dp.getScene().getWindow();
        s.getIcons().addAll(M.ICON);
        Lang.setStyleSheet(s.getScene());
        s.sizeToScene();
        s.centerOnScreen();
        return a.showAndWait().get().getButtonData() == ButtonBar.ButtonData.OK_DONE;
    }
    /**
     * Offers 0, 90, 180 and 270 degrees with init preselected and maps the chosen entry back by
     * its position. For example, the third entry gives 2 * 90 = 180. Cancelling returns init
     * unchanged.
     */
    public int choiceRotation(int init){
        List<String> choices = new ArrayList<>();
        choices.add(Lang.getString("dev.rotation.value", 0));
        choices.add(Lang.getString("dev.rotation.value", 90));
        choices.add(Lang.getString("dev.rotation.value", 180));
        choices.add(Lang.getString("dev.rotation.value", 270));

        ChoiceDialog<String> dialog = new ChoiceDialog<>(Lang.getString("dev.rotation.value", init), choices);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(deviceStage);
        dialog.setTitle(Lang.getString("dev.rotation"));
        dialog.setHeaderText(Lang.getString("alert.rotation.header"));
        dialog.setContentText(Lang.getString("alert.rotation.degree"));
        Button ok = (Button)dialog.getDialogPane().lookupButton(ButtonType.OK);
        ok.setText(Lang.getString("app.ok"));
        ok.getStyleClass().add("def");

        Optional<String> result = dialog.showAndWait();
        if(result.isPresent()){
            return choices.indexOf(result.get())*90;
        }
        return init;
    }
    public long getTime(File file){
        String name = file.getName().toLowerCase();
        // The case comes from the lowercased text after the last dot. A name with no dot uses the
        // whole name, so it falls to default and gives 0.
        switch(name.substring(name.lastIndexOf(".") + 1)){
            case "mp4":
                try(IsoFile isoFile = new IsoFile(file.getAbsolutePath())){
                    MovieHeaderBox box = isoFile.getMovieBox().getMovieHeaderBox();
                    // Multiplies before dividing, so the fraction of a second is kept. For
                    // example, duration 12345 at timescale 1000 gives 12345 ms. Read failures give
                    // 0.
                    return box.getDuration() * 1000 / box.getTimescale();
                }
                catch(Exception e){
                    Log.out(e);
                    return 0;
                }
            case "png":case "jpg":case "jpeg":
                // Images carry no duration, so the user is asked, with 5000 ms offered as the
                // default.
                return getImageTime(file, 5000);
            default:
                return 0;
        }
    }
    /**
     * Shows the image dialog window-modal to the device window and blocks until it closes, then
     * reads the time from the controller. Closing from the title bar runs actionOk, the same
     * action as OK. If anything throws, def is returned.
     */
    public long getImageTime(File file, long def){
        long time = def;
        try{
            FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/ImageLayout.fxml"), Lang.bundle);
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(deviceStage);
            stage.setAlwaysOnTop(true);
            stage.getIcons().add(M.ICON);
            stage.setTitle(file.getName());
            ImageController controller = loader.getController();
            controller.set(stage, file, def);
            stage.setOnCloseRequest(e -> {
                controller.actionOk();
            });
            stage.showAndWait();
            time = controller.getTime();
        }
        catch(Exception e){
            Log.out(e);
        }
        return time;
    }
    /**
     * Blocks the caller until the transfer window closes. The controller's start runs as the
     * window is about to show. Close requests from the title bar are consumed, so that button
     * cannot close the window.
     */
    public void showTransferScene(ClientWrapper client){
        try{
            FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/TransferLayout.fxml"), Lang.bundle);
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(deviceStage);
            stage.setAlwaysOnTop(true);
            stage.getIcons().add(M.ICON);
            stage.setTitle(Lang.getString("transfer.title"));
            TransferController controller = loader.getController();
            controller.set(stage, client);
            stage.setOnShowing(e -> {
                controller.start();
            });
            stage.setOnCloseRequest(e -> {
                e.consume();
            });
            stage.showAndWait();
        }
        catch(Exception e){
            Log.out(e);
        }
    }

    public static void main(String[] args){
        launch(args);
    }
}

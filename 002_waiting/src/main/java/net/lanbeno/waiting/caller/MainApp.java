/*
 * Starts the JavaFX window, loads the two FXML layouts with the shared language bundle and
 * switches one always-on-top stage between them. showRootScene and showMainScene swap the scene
 * and then call reset on M.root or M.main, so those fields must be set before either method runs.
 * alert shows a window-modal OK/Cancel dialog over the stage and reports whether OK was chosen.
 * Closing the main window ends the whole process.
 */
package net.lanbeno.waiting.caller;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.lanbeno.waiting.caller.util.Lang;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.Util;

public class MainApp extends Application {

	public  Stage primaryStage;
	private Scene rootScene;
	private Scene mainScene;

	@Override
	public void start(Stage primaryStage) throws Exception {

		// Set before any scene is built, turning off LCD subpixel text rendering.
		System.setProperty("prism.lcdtext", "false");

		M.app = this;

		this.primaryStage = primaryStage;
		this.primaryStage.setAlwaysOnTop(true); // 最前面に常に表示

		this.primaryStage.getIcons().add(M.ICON);
		this.primaryStage.setTitle(Lang.getString("app.title") +" (v."+M.VER+"."+M.VERSION+")");

		// メインフレーム終了時
		this.primaryStage.setOnCloseRequest((WindowEvent e) -> {
			Platform.exit();
			// System.exit also stops any other non-daemon threads, which Platform.exit alone does
			// not end.
			System.exit(0);
		});

		// 全画面解除時にシーンに合わせてリサイズ
		this.primaryStage.maximizedProperty().addListener((obs, o, n) -> {
			Log.out("(App) maximized="+ n);
			// Only on leaving the maximized state is the stage shrunk back to its scene's
			// preferred size.
			if (! n) this.primaryStage.sizeToScene();
		});

		try {
			rootScene = new Scene(new FXMLLoader(MainApp.class.getResource("view/RootLayout.fxml"), Lang.bundle).load());
			mainScene = new Scene(new FXMLLoader(MainApp.class.getResource("view/MainLayout.fxml"), Lang.bundle).load());
		} catch (Exception e) {
			Log.out(e);
			// Passed on, so the start fails with the layout's own error.
			throw e;
		}
		Lang.setStyleSheet(rootScene);
		Lang.setStyleSheet(mainScene);
		showRootScene();
	}

	public void showRootScene() {
		Log.out("(App) show RootScene");
		showScene(rootScene);
		M.root.reset();
	}
	public void showMainScene() {
		Log.out("(App) show MainScene");
		showScene(mainScene);
		M.main.reset();
	}

	private void showScene(Scene scene) {
		this.primaryStage.setScene(scene);
		this.primaryStage.show();
		// Sizing after show makes the stage fit whichever scene was just set, since the two
		// layouts can differ in size.
		this.primaryStage.sizeToScene();
		this.primaryStage.centerOnScreen();
	}

	/**
	 * Showing alert
	 *
	 * @param header
	 * @param message
	 * @return true==OK, false==CANCEL/CLOSE
	 */
	public boolean alert(String header, String message) {

		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initModality(Modality.WINDOW_MODAL);
		alert.initOwner(primaryStage);
		// The title carries the string from Util.datetime rather than a fixed text.
		alert.setTitle(Util.datetime());

		alert.setHeaderText(header);
		alert.setContentText(message);

		ButtonType btnOK     = new ButtonType(Lang.getString("app.ok"),     ButtonBar.ButtonData.OK_DONE);
		ButtonType btnCancel = new ButtonType(Lang.getString("app.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

		DialogPane dialogPane = alert.getDialogPane();

		// The default buttons are removed so only the two localized buttons appear.
		dialogPane.getButtonTypes().clear();
		dialogPane.getButtonTypes().addAll(btnOK, btnCancel);

		((Button)dialogPane.lookupButton(btnOK)).getStyleClass().add("def");

		Stage window = (Stage)dialogPane.getScene().getWindow();
		window.getIcons().addAll(M.ICON);
		Lang.setStyleSheet(window.getScene());
		window.sizeToScene();
		window.centerOnScreen();

		// showAndWait blocks until the dialog closes; closing it by the window's close button
		// picks the CANCEL_CLOSE button, so the result is false.
		return (alert.showAndWait().get().getButtonData() == ButtonBar.ButtonData.OK_DONE);
	}

	public static void main(String[] args) {
		launch(args);
	}
}

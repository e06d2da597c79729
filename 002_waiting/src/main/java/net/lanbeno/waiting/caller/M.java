/*
 * Holds the caller app's shared state as static fields: the data directory, the window icon, the
 * app and controller references, the server link and the Caller loaded from caller.txt. Static
 * initializers run in source order, so DATA_DIR is chosen and stdout redirected before caller.txt
 * is read from that directory. saveCaller writes the current Caller back to the same file as JSON.
 */
package net.lanbeno.waiting.caller;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Objects;

import javafx.scene.image.Image;

import net.lanbeno.waiting.caller.view.MainController;
import net.lanbeno.waiting.caller.view.RootController;
import net.lanbeno.waiting.lib.Caller;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.Waits;

public class M {

	public static final String VER = "1.0";
	public static final int VERSION = 1;
	public static       File   DATA_DIR;

	/**
	 * Setting the "debug" system property to any value keeps data in the working directory and
	 * leaves output on the console.
	 */
	public static final boolean DEBUG = (System.getProperty("debug") != null);

	static {
		if (DEBUG) {
			DATA_DIR = new File(System.getProperty("user.dir"));
		} else {
			DATA_DIR = new File(System.getenv("APPDATA"), "y-waiting-caller");
		}
		DATA_DIR.mkdirs();
		Log.out("(App) data dir=" + DATA_DIR.getAbsolutePath());
		if (! DEBUG) {
			try {
				// Outside debug mode, all later console output goes to log.txt in the data
				// directory; if that fails, stdout stays as it was.
				System.setOut(new PrintStream(new File(DATA_DIR, "log.txt"), "UTF-8"));
			} catch (Exception e) {
				Log.out(e);
			}
		}
	}

	public static final Image ICON = new Image(MainApp.class.getResource("/images/icon.png").toExternalForm());

	public static MainApp app;
	public static RootController root;
	public static MainController main;

	public static Server server = new Server();

	public static Caller caller;
	public static Waits waits;

	static {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(DATA_DIR, "caller.txt")), "UTF-8"))) {
			// A blank file reads as null, which requireNonNull turns into the fallback below.
			caller = Objects.requireNonNull(new Gson().fromJson(reader, Caller.class));
		} catch (Exception e) {
			Log.out(e);
			// A missing, unreadable or blank caller.txt falls back to a fresh Caller.
			caller = new Caller();
		}
		// The version fields are stamped after loading, so any values read from the file are
		// overwritten: "1.0" and 1 give verName "1.0.1".
		caller.init();
		caller.version = VERSION;
		caller.verName = VER +"."+ VERSION;
	}

	/**
	 * Replaces caller.txt with the whole Caller as JSON; errors are logged and not thrown.
	 */
	public static void saveCaller() {
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(DATA_DIR, "caller.txt")), "UTF-8"))) {
			writer.write(new Gson().toJson(caller));
			writer.flush();
		} catch (Exception e) {
			Log.out(e);
		}
	}
}

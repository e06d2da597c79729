/*
 * Process-wide static state for the user app, set up once by the static initialiser. It picks the
 * data folder, sends standard output to log.txt outside debug mode, loads the icon and creates the
 * Server and the empty client and wait maps. It then reads the saved User and the last-opened
 * folder. app, root, main and dev are assigned from outside; MainApp calls reset on root and main
 * when it switches scenes, so those two must be set by then. saveUser and saveDir write the two
 * files back into the same folder.
 */
package net.lanbeno.waiting.user;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Objects;

import javafx.scene.image.Image;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.User;
import net.lanbeno.waiting.lib.Waits;
import net.lanbeno.waiting.user.view.DeviceController;
import net.lanbeno.waiting.user.view.MainController;
import net.lanbeno.waiting.user.view.RootController;

public class M {
    public static final String VER = "1.0";
    public static final int VERSION = 1;
    public static File DATA_DIR;
    /**
     * Any -Ddebug system property turns this on, whatever its value. It is initialised before the
     * static block reads it, because static initialisers run in source order.
     */
    public static final boolean DEBUG = System.getProperty("debug") != null;
    public static final Image ICON;

    public static MainApp app;
    public static RootController root;
    public static MainController main;
    public static DeviceController dev;

    public static Server server;
    public static User user;
    public static HashMap<String,Client> clients;
    public static HashMap<String,Waits> waits;

    public static File OPEN_DIR;

    static {
        // In debug the data folder is the working directory; otherwise it is a y-waiting-user
        // folder under the APPDATA environment folder. mkdirs leaves an existing folder as it is.
        if(DEBUG){
            DATA_DIR = new File(System.getProperty("user.dir"));
        }
        else{
            DATA_DIR = new File(System.getenv("APPDATA"), "y-waiting-user");
        }
        DATA_DIR.mkdirs();
        Log.out("(App) data dir=" + DATA_DIR.getAbsolutePath());
        if(!DEBUG){
            try{
                // From here on System.out goes to log.txt, which is replaced on every start. If
                // that fails, output stays where it was.
                System.setOut(new PrintStream(new File(DATA_DIR, "log.txt"), "UTF-8"));
            }
            catch(Exception e){
                Log.out(e);
            }
        }
        ICON = new Image(MainApp.class.getResource("/images/icon.png").toExternalForm());

        server = new Server();

        clients = new HashMap<>();
        waits = new HashMap<>();

        try{
            // A missing, unreadable or blank user.txt falls back to a new User. Either way init()
            // and the version stamp below are applied.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(DATA_DIR, "user.txt")), "UTF-8"));
            try{
                // A blank file reads as null, which requireNonNull turns into the fallback.
                user = Objects.requireNonNull(new Gson().fromJson(br, User.class));
            }
            finally{
                if(br != null){
                    br.close();
                }
            }
        }
        catch(Exception e){
            Log.out(e);
            user = new User();
        }
        // Applied to a loaded and a fresh User alike, so the next saveUser writes this build's
        // version, "1.0.1".
        user.init();
        user.version = VERSION;
        user.verName = VER + "." + VERSION;

        try{
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(DATA_DIR, "dir.txt")), "UTF-8"));
            try{
                // Only the first line is read. An empty file makes readLine return null and new
                // File(null) throw. Like a missing file, or a path that is no longer a folder,
                // this leaves OPEN_DIR null.
                OPEN_DIR = new File(br.readLine());
                if(!OPEN_DIR.isDirectory()){
                    OPEN_DIR = null;
                }
            }
            finally{
                if(br != null){
                    br.close();
                }
            }
        }
        catch(Exception e){
            Log.out(e);
            OPEN_DIR = null;
        }
    }
    /**
     * Overwrites user.txt with the whole User as JSON. Errors are logged, not thrown.
     */
    public static void saveUser(){
        try{
            BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(new File(DATA_DIR, "user.txt")), "UTF-8"));
            try{
                bw.write(new Gson().toJson(user));
                bw.flush();
            }
            finally{
                if(bw != null){
                    bw.close();
                }
            }
        }
        catch(Exception e){
            Log.out(e);
        }
    }
    /**
     * Writes OPEN_DIR as the single line that start-up reads back, so OPEN_DIR has to be set. A
     * null value is caught and logged, but only after dir.txt has already been emptied.
     */
    public static void saveDir(){
        try{
            BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(new File(DATA_DIR, "dir.txt")), "UTF-8"));
            try{
                bw.write(OPEN_DIR.getAbsolutePath());
                bw.flush();
            }
            finally{
                if(bw != null){
                    bw.close();
                }
            }
        }
        catch(Exception e){
            Log.out(e);
        }
    }
}

/*
 * Table row for one play item: the name, size, time and state are mirrored as display strings in
 * four JavaFX properties. One constructor wraps an item already on the device with the stable
 * state; the other wraps a new local file that is waiting to be transferred. cast returns a plain
 * PlayItem without the file or the state.
 */
package net.lanbeno.waiting.user;

import java.io.File;

import javafx.beans.property.SimpleStringProperty;

import net.lanbeno.waiting.lib.PlayItem;
import net.lanbeno.waiting.lib.Util;
import net.lanbeno.waiting.user.util.Lang;

public class PlayItemWrapper extends PlayItem{
    public SimpleStringProperty nameProp = new SimpleStringProperty();
    public SimpleStringProperty sizeProp = new SimpleStringProperty();
    public SimpleStringProperty timeProp = new SimpleStringProperty();
    public SimpleStringProperty stateProp = new SimpleStringProperty();
    /**
     * Holds a Lang key, not display text; stateProp shows its translation.
     */
    public String state;

    public File newFile;

    public PlayItemWrapper(PlayItem pi){
        name = pi.name;
        size = pi.size;
        time = pi.time;
        state = "dev.play.state.stable";

        setProperties();
    }
    public PlayItemWrapper(File newFile){
        this.newFile = newFile;
        name = newFile.getName();
        size = newFile.length();
        // For png or jpeg files this opens a dialog and waits for the user to set a duration. mp4
        // files are read from their header, and any other type gets 0.
        time = M.app.getTime(newFile);
        state = "dev.play.state.transfer";

        setProperties();
    }
    /**
     * The properties hold formatted copies, so this must run again after name, size, time or state
     * change. A size of 0 shows as an empty string.
     */
    private void setProperties(){
        nameProp.set(name);
        sizeProp.set(Util.humanReadableBytes(size));
        timeProp.set(Util.millis2String(time));
        stateProp.set(Lang.getString(state));
    }
    public PlayItem cast(){
        PlayItem pi = new PlayItem();
        pi.name = name;
        pi.size = size;
        pi.time = time;
        return pi;
    }
}

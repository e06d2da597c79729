/*
 * Editable JavaFX form of a Client. The constructor copies the client's fields and wraps each play
 * item in a PlayItemWrapper inside an observable list. cast builds a plain Client back from the
 * fields and that list.
 */
package net.lanbeno.waiting.user;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import net.lanbeno.waiting.lib.Client;

public class ClientWrapper extends Client{
    public ObservableList<PlayItemWrapper> playItems;
    public File newLogo;

    public ClientWrapper(Client client) {
        init();
        id = client.id;
        logo = client.logo;
        name = client.name;
        info = client.info;
        host = client.host;
        // play is the same object as the source Client's, not a copy. cast ignores it and fills
        // the new Client's play.items from playItems instead.
        play = client.play;
        notice = client.notice;
        rotation = client.rotation;
        total = client.total;
        free = client.free;

        playItems = FXCollections.observableArrayList();
        play.items.forEach(v -> playItems.add(new PlayItemWrapper(v)));
    }

    public Client cast(){
        Client client = new Client();
        client.id = id;
        client.logo = logo;
        client.name = name;
        client.info = info;
        client.host = host;
        client.notice = notice;
        client.rotation = rotation;
        client.total = total;
        client.free = free;

        playItems.forEach(v -> client.play.items.add(v.cast()));
        return  client;
    }
}

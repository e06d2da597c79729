/*
 * Describes a client: id, name, logo, host, play list, notice, follow list and memo. init replaces
 * every null reference field with an empty string, list or new object, so readers need no null
 * checks. total and free start at -1 and rotation at 0.
 */
package net.lanbeno.waiting.lib;

import java.util.ArrayList;

public class Client extends LibObject
{
    public String id         ;
    public String name       ;
    public long   license    ;
    public PlayItem    logo     ;
    public String info       ;
    public String host       ;
    public PlayList    play     ;
    public String notice     ;
    public long   total    = -1;
    public long   free     = -1;
    public int    rotation = 0 ;
    public ArrayList<String> follow;
    public String   memo;

    @Override
    public void init()
    {
        super.init();
        if (id     == null) id      = "";
        if (name   == null) name    = "";
        if (logo   == null) logo    = new PlayItem();
        if (info   == null) info    = "";
        if (host   == null) host    = "";
        if (play   == null) play    = new PlayList();
        if (notice == null) notice  = "";
        if (follow == null) follow  = new ArrayList<>();
        if (memo   == null) memo    = "";
    }
}

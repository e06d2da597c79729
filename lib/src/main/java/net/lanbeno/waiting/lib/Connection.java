/*
 * Lists the callers and users tied to one client id. init, run by both constructors, fills in an
 * empty id and empty lists. When the lists already exist, it runs init on each element so their
 * own null fields are filled too.
 */
package net.lanbeno.waiting.lib;

import java.util.ArrayList;

public class Connection implements InitObject
{
    public String client;
    public ArrayList<Caller> callers;
    public ArrayList<User>   users;

    public Connection()
    {
        init();
    }

    public Connection(String client)
    {
        this.client = client;
        init();
    }

    @Override
    public void init()
    {
        if (client == null) {
            client = "";
        }

        if (callers == null) {
            callers = new ArrayList<>();
        }
        else {
            for (Caller c : callers) {
                c.init();
            }
        }

        if (users == null) {
            users = new ArrayList<>();
        }
        else {
            for (User u : users) {
                u.init();
            }
        }
    }
}

/*
 * User record whose list of client strings is empty rather than null after init.
 */
package net.lanbeno.waiting.lib;

import java.util.ArrayList;

public class User extends LibObject
{
    public ArrayList<String> clients;

    @Override
    public void init()
    {
        super.init();
        if (clients == null) clients = new ArrayList<>();
    }
}

/*
 * Caller record; init turns a null client id into an empty string.
 */
package net.lanbeno.waiting.lib;

public class Caller extends LibObject
{
    public String client;

    @Override
    public void init()
    {
        super.init();
        if (client == null) client = "";
    }
}

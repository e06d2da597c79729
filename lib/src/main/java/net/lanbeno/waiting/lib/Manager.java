/*
 * Manager record with id and pw; init turns nulls into empty strings.
 */
package net.lanbeno.waiting.lib;

public class Manager extends LibObject
{
    public String id;
    public String pw;

    public Manager()
    {
        init();
    }

    @Override
    public void init()
    {
        super.init();
        if (id == null) id = "";
        if (pw == null) pw = "";
    }
}

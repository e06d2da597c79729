/*
 * Common fields of the shared records: a version, four long fields starting at -1, two address
 * strings and an on/off flag. The constructor calls init, so subclass overrides also run then and
 * fill their own null fields.
 */
package net.lanbeno.waiting.lib;

public class LibObject implements InitObject
{
    public int     version   = 0    ;
    public String  verName          ;
    public long    first     = -1   ;
    public long    last      = -1   ;
    public long    connect   = -1   ;
    public long    disconn   = -1   ;
    public String  ipLocal          ;
    public String  ipGlobal         ;
    public boolean onoff     = false;

    public LibObject()
    {
        init();
    }

    @Override
    public void init()
    {
        if (verName  == null) verName  = "";
        if (ipLocal  == null) ipLocal  = "";
        if (ipGlobal == null) ipGlobal = "";
    }
}

/*
 * Holds version strings for client, user and caller, plus total and free as text. No constructor
 * calls init, so the fields stay null until someone runs it.
 */
package net.lanbeno.waiting.lib;

public class Meta implements InitObject
{
    public String verClient;
    public String verUser  ;
    public String verCaller;
    public String total    ;
    public String free     ;

    @Override
    public void init()
    {
        if (verClient == null) verClient = "";
        if (verUser   == null) verUser   = "";
        if (verCaller == null) verCaller = "";
        if (total     == null) total     = "";
        if (free      == null) free      = "";
    }
}

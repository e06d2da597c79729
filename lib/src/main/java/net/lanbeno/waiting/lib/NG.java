/*
 * Carries a message and a reason. The two-argument constructor stores them as given; the
 * no-argument one starts both as empty strings.
 */
package net.lanbeno.waiting.lib;

public class NG implements InitObject
{
    public String message;
    public String reason;

    public NG(String message, String reason)
    {
        this.message = message;
        this.reason  = reason;
    }

    public NG()
    {
        init();
    }

    @Override
    public void init()
    {
        if (message == null) message = "";
        if (reason  == null) reason  = "";
    }
}

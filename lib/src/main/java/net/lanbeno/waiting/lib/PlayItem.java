/*
 * Entry identified by name, size and time. Two items are equal only when all three match, and
 * toString prints them as {name / size / time}.
 */
package net.lanbeno.waiting.lib;

public class PlayItem
{
    public String name = "";
    public long   size = 0 ;
    public long   time = 0 ;

    @Override
    public boolean equals(Object object)
    {
        return object instanceof PlayItem
                && name.equals(((PlayItem) object).name)
                && size == ((PlayItem) object).size
                && time == ((PlayItem) object).time;
    }

    @Override
    public String toString()
    {
        return "{" + name + " / " + size + " / " + time + "}";
    }
}

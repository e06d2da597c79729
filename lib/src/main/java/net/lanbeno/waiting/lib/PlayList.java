/*
 * Ordered list of PlayItem with a created stamp starting at -1. Equality compares only the items
 * in order, so lists differing only in created are equal.
 */
package net.lanbeno.waiting.lib;

import java.util.ArrayList;

public class PlayList implements InitObject
{
    public long                created = -1  ;
    public ArrayList<PlayItem> items         ;

    public PlayList()
    {
        init();
    }

    @Override
    public void init()
    {
        if (items == null) items = new ArrayList<>();
    }

    @Override
    public boolean equals(Object object)
    {
        return object instanceof PlayList && items.equals(((PlayList) object).items);
    }
}

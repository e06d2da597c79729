/*
 * Implemented by types whose init fills null fields with defaults.
 */
package net.lanbeno.waiting.lib;

public interface InitObject
{
    void init();
}

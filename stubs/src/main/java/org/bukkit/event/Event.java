/* Stand-in for the server API (org.bukkit): base class of all events. */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}

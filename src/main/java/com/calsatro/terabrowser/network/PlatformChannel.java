/*
 * Holds a channel's name, id and availability, plus either an event type or a start/end pair
 * depending on the constructor used; no method changes these values after construction.
 */
package com.calsatro.terabrowser.network;

public class PlatformChannel {
    private String name, id, availability, eventType, start, end;

    /**
     * Leaves start and end null and sets the event type to "noType".
     */
    public PlatformChannel(String name, String id, String availability) {
        this.name=name;
        this.id=id;
        this.availability=availability;
        eventType = "noType";
    }

    /**
     * Stores the event type as given, so it may be null; start and end stay null.
     */
    public PlatformChannel(String name, String id, String availability, String eventType) {
        this.name=name;
        this.id=id;
        this.availability=availability;
        this.eventType = eventType;
    }

    /**
     * The only constructor that fills start and end; the event type is "noType".
     */
    public PlatformChannel(String name, String id, String availability, String start, String end) {
        this.name=name;
        this.id=id;
        this.availability=availability;
        eventType = "noType";
        this.start=start;
        this.end=end;
    }

    public String getEventType() {
        return eventType;
    }

    public String getAvailability() {
        return availability;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * Null unless the five-argument constructor built this object.
     */
    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

}

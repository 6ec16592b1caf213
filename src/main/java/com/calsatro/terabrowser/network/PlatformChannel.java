package com.calsatro.terabrowser.network;

public class PlatformChannel {
    private String name, id, availability, eventType;

    public PlatformChannel(String name, String id, String availability) {
        this.name=name;
        this.id=id;
        this.availability=availability;
        eventType = "noType";
    }

    public PlatformChannel(String name, String id, String availability, String eventType) {
        this.name=name;
        this.id=id;
        this.availability=availability;
        this.eventType = eventType;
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

}

package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;

public class LibraryVersionComponent {
    /**
     * Wraps a single library version as a component provided under the LibraryVersion type, so it
     * joins the set DefaultUserAgentPublisher reads.
     */
    public static Component<?> create(String name, String version) {
        // A null name or version throws NullPointerException here, when the component is built.
        return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
    }
}

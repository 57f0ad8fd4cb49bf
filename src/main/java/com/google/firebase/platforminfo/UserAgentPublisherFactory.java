package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Creates the {@link UserAgentPublisher} from a {@link ComponentContainer}.
 */
public final class UserAgentPublisherFactory implements ComponentFactory {
    /**
     * Stateless, so one shared instance serves every container.
     */
    public static final UserAgentPublisherFactory INSTANCE = new UserAgentPublisherFactory();

    /**
     * Always returns the same INSTANCE, so DefaultUserAgentPublisher.component() registers no new
     * factory per call.
     */
    public static ComponentFactory instance() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        // Delegates to DefaultUserAgentPublisher, which reads the LibraryVersion set from the
        // container.
        return DefaultUserAgentPublisher.create(container);
    }
}

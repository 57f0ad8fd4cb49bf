package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds a user agent string from the library versions.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
    public final GlobalLibraryVersionRegistrar registrar;
    public final String userAgent;

    /**
     * libraries is joined into userAgent once, here; later changes to that set are not seen.
     */
    public DefaultUserAgentPublisher(Set<LibraryVersion> libraries,
            GlobalLibraryVersionRegistrar registrar) {
        this.userAgent = toUserAgent(libraries);
        this.registrar = registrar;
    }

    /**
     * Declares UserAgentPublisher as depending on a set of LibraryVersion and built by
     * UserAgentPublisherFactory from the container.
     */
    public static Component<UserAgentPublisher> component() {
        Component.Builder builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(UserAgentPublisherFactory.instance());
        return builder.build();
    }

    /**
     * The container libraries are fixed at construction; registry entries are re-read on every
     * call and appended after one space.
     */
    @Override
    public String getUserAgent() {
        Set<LibraryVersion> registeredLibraries = registrar.getRegisteredVersions();
        // With no registry entries there is no trailing space, e.g. "a/1" and not "a/1 ". With an
        // empty container set and entry b 2, the result is " b/2", with a leading space.
        if (registeredLibraries.isEmpty()) {
            return userAgent;
        } else {
            // Calls getRegisteredVersions() a second time, so the tested set and the appended set
            // can differ if the registry changes between calls.
            return userAgent + ' ' + toUserAgent(registrar.getRegisteredVersions());
        }
    }

    /**
     * Joins name/version pairs with single spaces, e.g. {a 1, b 2} gives "a/1 b/2" in set
     * iteration order; an empty set gives "".
     */
    public static String toUserAgent(Set<LibraryVersion> libs) {
        StringBuilder agentBuilder = new StringBuilder();
        final Iterator<LibraryVersion> lib = libs.iterator();
        while (lib.hasNext()) {
            LibraryVersion info = lib.next();
            // Names and versions are appended as they are; a slash or space inside them is not
            // escaped.
            agentBuilder.append(info.getLibraryName()).append('/').append(info.getVersion());
            if (lib.hasNext()) {
                agentBuilder.append(' ');
            }
        }
        return agentBuilder.toString();
    }

    /**
     * Static so UserAgentPublisherFactory can call it with a container; it always uses the global
     * registrar singleton.
     */
    public static UserAgentPublisher create(ComponentContainer container) {
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class),
                GlobalLibraryVersionRegistrar.getInstance());
    }
}

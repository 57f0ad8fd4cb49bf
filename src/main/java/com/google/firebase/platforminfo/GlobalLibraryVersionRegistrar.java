package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton holding the registered {@link LibraryVersion}s.
 */
public class GlobalLibraryVersionRegistrar {

    /**
     * Volatile so the double-checked lock in getInstance() publishes a fully built instance.
     */
    public static volatile GlobalLibraryVersionRegistrar INSTANCE;
    /**
     * Guarded by locking on this set, not on the registrar.
     */
    public final Set<LibraryVersion> infos = new HashSet<>();

    public static GlobalLibraryVersionRegistrar getInstance() {
        // The volatile field is read once into a local, so the common path costs a single volatile
        // read.
        GlobalLibraryVersionRegistrar localInstance = INSTANCE;
        if (localInstance == null) {
            synchronized (GlobalLibraryVersionRegistrar.class) {
                // Read again under the lock, as another thread may have made the instance after
                // the first check.
                localInstance = INSTANCE;
                if (localInstance == null) {
                    INSTANCE = localInstance = new GlobalLibraryVersionRegistrar();
                }
            }
        }
        return localInstance;
    }

    /**
     * The returned view is live, not a copy: later additions to infos show through it, and
     * iterating it is not guarded by the lock.
     */
    public Set<LibraryVersion> getRegisteredVersions() {
        synchronized (this.infos) {
            return Collections.unmodifiableSet(infos);
        }
    }
}

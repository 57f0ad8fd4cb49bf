package com.google.firebase.platforminfo;

/**
 * Value type specifying a library name and a version.
 */
public abstract class LibraryVersion {

    /**
     * Create a new {@code LibraryVersion} instance.
     */
    public static LibraryVersion create(String libraryName, String version) {
        // Neither argument may be null; the constructor throws NullPointerException naming the
        // null one.
        return new AutoValue_LibraryVersion(libraryName, version);
    }

    /** The library name. */
    public abstract String getLibraryName();

    /** The library version. */
    public abstract String getVersion();
}

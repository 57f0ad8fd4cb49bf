/*
 * Immutable LibraryVersion holding a library name and a version, both of which must be non-null.
 * Its equals accepts any LibraryVersion with equal strings, its hashCode mixes both strings, and
 * its toString prints them.
 */
package com.google.firebase.platforminfo;

/**
 * Value type holding a library name and a version.
 */
public final class AutoValue_LibraryVersion extends LibraryVersion {

    public final String libraryName;
    public final String version;

    public AutoValue_LibraryVersion(String libraryName, String version) {
        // Each null check runs before the assignment, so equals, hashCode and toString can
        // dereference both fields without guarding.
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LibraryVersion) {
            LibraryVersion that = (LibraryVersion) o;
            // Compares against any LibraryVersion through its accessors, so instances of other
            // LibraryVersion subclasses with the same name and version are equal.
            return (this.libraryName.equals(that.getLibraryName()))
                    && (this.version.equals(that.getVersion()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1, then for each field multiplies by 1000003 and XORs in that field's hash,
        // giving ((1 * 1000003) ^ nameHash) * 1000003 ^ versionHash, so the name and the version
        // are mixed in that order.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.libraryName.hashCode();
        h$ *= 1000003;
        h$ ^= this.version.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "LibraryVersion{" + "libraryName=" + libraryName + ", " + "version=" + version + "}";
    }

}

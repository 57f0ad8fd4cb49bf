package c.c.b.o;

/**
 * Value type holding a library name and a version.
 */
public final class a_2 extends f_2 {

    public final String a;
    public final String b;

    public a_2(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.a = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.b = version;
    }

    @Override
    public String a() {
        return a;
    }

    @Override
    public String b() {
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof f_2) {
            f_2 that = (f_2) o;
            // Compares against any f_2 through its accessors, so instances of other f_2 subclasses
            // with the same name and version are equal.
            return (this.a.equals(that.a()))
                    && (this.b.equals(that.b()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same shape as an AutoValue hash: multiply by 1000003, then xor each field's hash in
        // turn.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.a.hashCode();
        h$ *= 1000003;
        h$ ^= this.b.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "LibraryVersion{" + "libraryName=" + a + ", " + "version=" + b + "}";
    }

}

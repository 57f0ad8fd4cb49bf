package c.c.b.o;

/**
 * Value type specifying a library name and a version.
 */
public abstract class f_2 {

    /**
     * Create a new {@code f_2} instance.
     */
    public static f_2 a(String libraryName, String version) {
        return new a_2(libraryName, version);
    }

    /** The library name. */
    public abstract String a();

    /** The library version. */
    public abstract String b();
}

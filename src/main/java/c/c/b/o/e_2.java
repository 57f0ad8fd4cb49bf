package c.c.b.o;

public final class e_2 {

    // Returns null when the referenced class is unavailable.
    public static String a() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

}

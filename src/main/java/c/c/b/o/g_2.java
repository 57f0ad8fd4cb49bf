package c.c.b.o;

public class g_2 {
    /**
     * Wraps a single library version as a component provided under the f_2 type, so it joins the
     * set c_2 reads.
     */
    public static c.c.b.g.d_2<?> a(String name, String version) {
        return c.c.b.g.d_2.a(f_2.a(name, version), f_2.class);
    }
}

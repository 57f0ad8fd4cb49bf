package c.c.b.o;

/**
 * Creates the {@link h_2} from a {@link c.c.b.g.e_2}.
 */
public final class b_2 implements c.c.b.g.g_2 {
    /**
     * Stateless, so one shared instance serves every container.
     */
    public static final b_2 a = new b_2();

    public static c.c.b.g.g_2 a() {
        return a;
    }

    @Override
    public Object a(c.c.b.g.e_2 container) {
        // Delegates to c_2, which reads the f_2 set from the container.
        return c_2.a(container);
    }
}

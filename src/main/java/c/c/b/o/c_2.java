package c.c.b.o;

import c.c.b.g.n;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds a user agent string from the library versions.
 */
public class c_2 implements h_2 {
    public final d_2 b;
    public final String a;

    public c_2(Set<f_2> libraries, d_2 registry) {
        this.a = a(libraries);
        this.b = registry;
    }

    /**
     * Declares h_2 as depending on a set of f_2 and built by b_2 from the container.
     */
    public static c.c.b.g.d_2<h_2> b() {
        c.c.b.g.d_2.b_2 builder = c.c.b.g.d_2.a(h_2.class);
        builder.a(n.c(f_2.class));
        builder.a(b_2.a());
        return builder.a();
    }

    /**
     * The container libraries are fixed at construction; registry entries are re-read on every
     * call and appended after one space.
     */
    @Override
    public String a() {
        Set<f_2> registeredLibraries = b.a();
        if (registeredLibraries.isEmpty()) {
            return a;
        } else {
            // Calls b.a() a second time, so the tested set and the appended set can differ if the
            // registry changes between calls.
            return a + ' ' + a(b.a());
        }
    }

    /**
     * Joins name/version pairs with single spaces, e.g. {a 1, b 2} gives "a/1 b/2" in set
     * iteration order; an empty set gives "".
     */
    public static String a(Set<f_2> libs) {
        StringBuilder agentBuilder = new StringBuilder();
        final Iterator<f_2> lib = libs.iterator();
        while (lib.hasNext()) {
            f_2 info = lib.next();
            agentBuilder.append(info.a()).append('/').append(info.b());
            if (lib.hasNext()) {
                agentBuilder.append(' ');
            }
        }
        return agentBuilder.toString();
    }

    public static h_2 a(c.c.b.g.e_2 container) {
        return new c_2(container.c(f_2.class), d_2.b());
    }
}

package c.c.b.o;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton holding the registered {@link f_2}s.
 */
public class d_2 {

    /**
     * Volatile so the double-checked lock in b() publishes a fully built instance.
     */
    public static volatile d_2 b;
    public final Set<f_2> a = new HashSet<>();

    public static d_2 b() {
        d_2 localInstance = b;
        if (localInstance == null) {
            synchronized (d_2.class) {
                localInstance = b;
                if (localInstance == null) {
                    b = localInstance = new d_2();
                }
            }
        }
        return localInstance;
    }

    /**
     * The returned view is live, not a copy: later additions to a show through it, and iterating
     * it is not guarded by the lock.
     */
    public Set<f_2> a() {
        synchronized (this.a) {
            return Collections.unmodifiableSet(a);
        }
    }
}

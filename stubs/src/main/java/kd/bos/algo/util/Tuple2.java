// Stand-in of the host platform's Tuple2: a pair with public fields.
package kd.bos.algo.util;

import java.util.Objects;

public class Tuple2<A, B> {

    public A t1;
    public B t2;

    public Tuple2(A t1, B t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tuple2)) {
            return false;
        }
        Tuple2<?, ?> other = (Tuple2<?, ?>) o;
        return Objects.equals(t1, other.t1) && Objects.equals(t2, other.t2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(t1, t2);
    }
}

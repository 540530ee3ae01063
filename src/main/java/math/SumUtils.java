package math;

import q5.b_2;

public final class SumUtils {

    /**
     * The offset is added after b_2.a combines value and flag.
     */
    public static int sum(final Boolean flag, final int value, final int offset) {
        return  b_2.a(value, flag)+offset;
    }

}

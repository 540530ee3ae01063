package math;

public final class SumUtils {

    /**
     * The offset is added after combine adds the flag to the value.
     */
    public static int sum(final Boolean flag, final int value, final int offset) {
        return  combine(value, flag)+offset;
    }

    // true counts as 1, false as 0.
    private static int combine(final int value, final Boolean flag) {
        return value + (flag ? 1 : 0);
    }

}

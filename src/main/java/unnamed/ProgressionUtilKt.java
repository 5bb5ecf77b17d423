/*
 * Computes the last element a stepped integer progression actually reaches, using a mod that
 * returns a non-negative result for a positive divisor.
 */
package unnamed;

public abstract class ProgressionUtilKt {
    public static final int differenceModulo(int a, int b, int c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    public static final int progressionLastElement(int start, int end, int step) {
        if (step > 0) {
            if (start < end) {
                // E.g. start 1, end 10, step 4: (10 mod 4 - 1 mod 4) mod 4 = 1, so the last
                // element is 9.
                end -= differenceModulo(end, start, step);
            }
        } else {
            // Only a zero step reaches this throw; a negative step falls through to the mirrored
            // adjustment.
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }

            if (start > end) {
                end += differenceModulo(start, end, -step);
            }
        }

        return end;
    }

    public static final int mod(int a, int b) {
        int remainder = a % b;
        // Java's % keeps the dividend's sign, e.g. -3 % 4 is -3, so adding 4 gives 1.
        return remainder >= 0 ? remainder : remainder + b;
    }
}

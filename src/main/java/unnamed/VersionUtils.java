/*
 * Compares dotted version strings as numbers, part by part, through the nested Version class.
 */
package unnamed;

/** Dotted version strings ("320.20"). */
public final class VersionUtils {
    private VersionUtils() {
    }

    public static final class Version {
        private Version() {
        }

        /** Compares part by part as numbers; a missing part counts as 0. Negative, 0 or positive. */
        public static int compare(String a, String b) {
            // Trims each string and splits it on literal dots. "1.10" against "1.9" compares 10
            // with 9 and returns 1, where a plain string compare would not.
            String[] pa = a.trim().split("\\.");
            String[] pb = b.trim().split("\\.");
            // Runs to the longer part count, so "2" and "2.0.0" compare equal.
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                long va = i < pa.length ? parse(pa[i]) : 0;
                long vb = i < pb.length ? parse(pb[i]) : 0;
                if (va != vb) {
                    return va < vb ? -1 : 1;
                }
            }
            return 0;
        }

        /**
         * Reads only the leading digits: "20beta" gives 20, and "rc" or an empty part gives 0. A
         * digit run too long for a long makes parseLong throw.
         */
        private static long parse(String part) {
            int end = 0;
            while (end < part.length() && Character.isDigit(part.charAt(end))) {
                end++;
            }
            return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
        }
    }
}

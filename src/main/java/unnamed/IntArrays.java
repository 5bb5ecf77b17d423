package unnamed;

/** Small helpers on int arrays. */
public final class IntArrays {
    private IntArrays() {
    }

    /** Exchanges the values at positions i and j. */
    public static void swap(int[] array, int i, int j) {
        int value = array[i];
        array[i] = array[j];
        array[j] = value;
    }
}

package unnamed;

public final class n01 {

    private n01() {
    }

    /**
     * True for an absent value: null, or the "" a reset stores in its place.
     */
    public static boolean o0(String value) {
        return value == null || value.isEmpty();
    }
}

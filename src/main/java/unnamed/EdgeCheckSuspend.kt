package unnamed

class EdgeCheckSuspend(private val owner: EdgeCheck) {
    // True when either offset, negated, is past the owner's threshold.
    suspend operator fun invoke(offsets: OffsetPair): Boolean {
        // Negation turns a negative offset into a positive distance; e.g. first = -12 with
        // threshold 10 gives 12 > 10, so true.
        return offsets.first * -1 > EdgeCheck.getSettings(owner).threshold || offsets.second * -1 > EdgeCheck.getSettings(owner).threshold
    }
}

/*
 * Immutable value pairing an integer mode with a flag, compared by both fields; DEFAULT is mode 0
 * with the flag off.
 */
package unnamed;

public final class ModeFlags {
    public static final ModeFlags DEFAULT = new ModeFlags(0, false);
    public final int mode;
    public final boolean enabled;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && getClass() == o.getClass()) {
            ModeFlags that = (ModeFlags) o;
            return mode == that.mode && enabled == that.enabled;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Puts the flag in the low bit above the shifted mode, e.g. mode 3 with the flag on gives
        // 6 + 1 = 7; the top bit of mode is shifted out, so such values can share a hash, which
        // equals still separates.
        return (mode << 1) + (enabled ? 1 : 0);
    }

    public ModeFlags(int mode, boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
    }

}

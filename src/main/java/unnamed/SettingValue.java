/*
 * Named setting holding a Long, with booleans stored as 1 for true and 0 for false. Two values are
 * equal when their names match and their values are both null or equal. hashCode combines the same
 * two parts, as name hash times 31 plus value hash, so equal objects hash alike.
 */
package unnamed;

public class SettingValue {
    public String name;
    public Long value;

    public SettingValue(String name, long value) {
        this.name = name;
        this.value = Long.valueOf(value);
    }

    public SettingValue(String name, boolean enabled) {
        this(name, enabled ? 1L : 0L);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SettingValue)) {
            return false;
        }
        SettingValue settingValue = (SettingValue) obj;
        if (!this.name.equals(settingValue.name)) {
            return false;
        }
        Long ownValue = this.value;
        if (ownValue != null) {
            result = ownValue.equals(settingValue.value);
        } else if (settingValue.value != null) {
            return false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hashCode = this.name.hashCode() * 31;
        Long ownValue = this.value;
        return hashCode + (ownValue != null ? ownValue.hashCode() : 0);
    }
}

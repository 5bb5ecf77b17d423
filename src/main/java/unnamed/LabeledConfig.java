/*
 * Builds an immutable enabled flag, label and config from a mutable Builder: callers set the
 * Builder's public fields, call build, and the constructor copies each value through the Builder's
 * static accessors.
 */
package unnamed;

public class LabeledConfig {
    public final Config config;

    public boolean isEnabled() {
        return this.enabled;
    }

    public final boolean enabled;
    public final String label;
    public final String getLabel() {
        return this.label;
    }



    public Config getConfig() {
        return this.config;
    }

    /**
     * Copies the Builder's current values, so changes made to the Builder after build do not reach
     * this instance; unset Builder fields arrive as false or null.
     */
    public LabeledConfig(Builder bui) {

        this.enabled = Builder.isEnabled(bui);
        this.label = Builder.getLabel(bui);
        this.config = Builder.getConfig(bui);

    }

    public static final class Builder {
        public boolean enabled;
        public String label;
        public Config config;

        public static boolean isEnabled(Builder builder) {
            return builder.enabled;
        }

        public static String getLabel(Builder builder) {
            return builder.label;
        }

        public static Config getConfig(Builder builder) {
            return builder.config;
        }


        public LabeledConfig build() {
            return new LabeledConfig(this);
        }
    }
}

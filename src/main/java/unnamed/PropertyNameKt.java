/*
 * Offers seven static factories that each pass the name to Intrinsics.e under the label "name" and
 * wrap it in a new Property.Name. The bodies are identical, so the factories differ only in their
 * method names.
 */
package unnamed;

public abstract class PropertyNameKt {
    public static final Property.Name propertyA(String name) {
        Intrinsics.e(name, "name");
        // Each call creates a new instance; nothing is cached.
        return new Property.Name(name);
    }

    public static final Property.Name propertyB(String name) {
        Intrinsics.e(name, "name");
        return new Property.Name(name);
    }

    public static final Property.Name propertyC(String name) {
        Intrinsics.e(name, "name");
        return new Property.Name(name);
    }

    public static final Property.Name propertyD(String name) {
        Intrinsics.e(name, "name");
        return new Property.Name(name);
    }

    public static final Property.Name propertyE(String name) {
        Intrinsics.e(name, "name");
        return new Property.Name(name);
    }

    public static final Property.Name propertyF(String name) {
        Intrinsics.e(name, "name");
        return new Property.Name(name);
    }

    public static final Property.Name propertyG(String name) {
        Intrinsics.e(name, "name");
        return new Property.Name(name);
    }
}

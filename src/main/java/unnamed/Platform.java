/*
 * Supplies reflection details for messages and default-method calls at different Java levels. The
 * base class names parameters by 1-based position and reports no default methods, so its
 * invokeDefault is not expected to be reached. Java8 detects default methods and delegates their
 * invocation to DefaultMethodSupport, and Java8Named does the same while also giving real
 * parameter names when the class file keeps them.
 */
package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

public class Platform {

    public String parameterName(Method method, int parameterIndex) {
        // Converts the 0-based index to 1-based, e.g. index 0 gives "parameter #1".
        return "parameter #" + (parameterIndex + 1);
    }

    public boolean isDefaultMethod(Method method) {
        return false;
    }

    public Object invokeDefault(Method method, Class<?> declaringClass, Object object, Object[] args)
            throws Throwable {
        throw new AssertionError();
    }

    public static final class Java8 extends Platform {

        @Override
        public boolean isDefaultMethod(Method method) {
            return method.isDefault();
        }

        @Override
        public Object invokeDefault(
                Method method, Class<?> declaringClass, Object object, Object[] args) throws Throwable {
            return DefaultMethodSupport.invoke(method, declaringClass, object, args);
        }
    }

    public static class Java8Named extends Platform {

        @Override
        public String parameterName(Method method, int parameterIndex) {
            Parameter parameter = method.getParameters()[parameterIndex];
            // Names are present only when the class was compiled with parameter metadata;
            // otherwise the numbered form from the base class is used.
            if (parameter.isNamePresent()) {
                return "parameter '" + parameter.getName() + '\'';
            } else {
                return super.parameterName(method, parameterIndex);
            }
        }

        @Override
        public boolean isDefaultMethod(Method method) {
            return method.isDefault();
        }

        @Override
        public Object invokeDefault(
                Method method, Class<?> declaringClass, Object object, Object[] args) throws Throwable {
            return DefaultMethodSupport.invoke(method, declaringClass, object, args);
        }
    }
}

// Part of the renderer's stand-in: Robolectric's runner, except that its sandbox leaves
// javax.microedition.khronos.opengles.GL to the JVM's class loader like the other javax.microedition
// types, so the stand-in EGLContext (javax.* always comes from that loader) can hand the game its GL.
package host;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new HostConfiguration(super.createClassLoaderConfig(method));
    }

    static class HostConfiguration extends InstrumentationConfiguration {
        @SuppressWarnings("unchecked")
        HostConfiguration(InstrumentationConfiguration c) {
            super((Map<String, String>) get(c, "classNameTranslations"), (Collection) get(c, "interceptedMethods"),
                    (Collection<String>) get(c, "instrumentedPackages"), (Collection<String>) get(c, "instrumentedClasses"),
                    (Collection<String>) get(c, "classesToNotAcquire"), (Collection<String>) get(c, "packagesToNotAcquire"),
                    (Collection<String>) get(c, "classesToNotInstrument"), (Collection<String>) get(c, "packagesToNotInstrument"),
                    (String) get(c, "classesToNotInstrumentRegex"));
        }

        @Override
        public boolean shouldAcquire(String name) {
            return !name.equals("javax.microedition.khronos.opengles.GL") && super.shouldAcquire(name);
        }

        private static Object get(InstrumentationConfiguration c, String name) {
            try {
                Field f = InstrumentationConfiguration.class.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(c);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

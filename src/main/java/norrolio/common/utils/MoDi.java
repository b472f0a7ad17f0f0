package norrolio.common.utils;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * A small dependency injector. There is one set of mappings and singletons per application; the
 * mapper that fills it is named by the string resource "MoDi_mapper" (MoDiMapper by default).
 * Classes are built through their @Inject constructor, else their no-arg constructor, and each
 * parameter is resolved through the injector. A Context parameter receives the context the
 * injector was obtained with, or the application context when a singleton is built.
 */
public class MoDi {
    private static final String MAPPER_RESOURCE_NAME = "MoDi_mapper";
    private static final Map<Context, State> sStates = new HashMap<Context, State>();

    private static class Binding {
        final Class<?> mImpl;
        final boolean mSingleton;

        Binding(Class<?> impl, boolean singleton) {
            mImpl = impl;
            mSingleton = singleton;
        }
    }

    /** What one application shares: its context, its mappings and its singletons. */
    private static class State {
        final Context mAppContext;
        final Map<Class<?>, Binding> mBindings = new HashMap<Class<?>, Binding>();
        /** Keyed by implementation class, so two interfaces mapped to one class share its object. */
        final Map<Class<?>, Object> mSingletons = new HashMap<Class<?>, Object>();

        State(Context appContext) {
            mAppContext = appContext;
        }
    }

    /**
     * Fills the injector's mappings. A subclass declares them in performMappings.
     */
    public static abstract class AbstractMapper {
        private State mState;

        protected abstract void performMappings();

        protected <T> void map(Class<T> cls) {
            bind(cls, cls, false);
        }

        protected <T> void map(Class<T> cls, Class<? extends T> impl) {
            bind(cls, impl, false);
        }

        protected <T> void mapSingleton(Class<T> cls) {
            bind(cls, cls, true);
        }

        protected <T> void mapSingleton(Class<T> cls, Class<? extends T> impl) {
            bind(cls, impl, true);
        }

        private void bind(Class<?> cls, Class<?> impl, boolean singleton) {
            mState.mBindings.put(cls, new Binding(impl, singleton));
        }
    }

    private final State mState;
    private final Context mContext;

    private MoDi(State state, Context context) {
        mState = state;
        mContext = context;
    }

    public static MoDi getInjector(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            // e.g. from Application.attachBaseContext, before the application context is set
            appContext = context;
        }
        State state;
        synchronized (sStates) {
            state = sStates.get(appContext);
            if (state == null) {
                state = new State(appContext);
                loadMappings(state);
                sStates.put(appContext, state);
            }
        }
        return new MoDi(state, context);
    }

    private static void loadMappings(State state) {
        String mapperName = AndroidUtils.getResStringByName(state.mAppContext, MAPPER_RESOURCE_NAME);
        if (mapperName == null || mapperName.length() == 0) {
            mapperName = MoDiMapper.class.getName();
        }
        try {
            Constructor<?> ctor = Class.forName(mapperName).getDeclaredConstructor();
            ctor.setAccessible(true);
            AbstractMapper mapper = (AbstractMapper) ctor.newInstance();
            mapper.mState = state;
            mapper.performMappings();
        } catch (Exception e) {
            throw new RuntimeException("Cannot load MoDi mapper " + mapperName, e);
        }
    }

    /**
     * Returns an instance of cls, or null when cls is an interface or abstract class with no
     * mapping.
     */
    public <T> T getInstance(Class<T> cls) {
        return cls.cast(resolve(cls, false));
    }

    private Object resolve(Class<?> cls, boolean singleton) {
        Binding binding = mState.mBindings.get(cls);
        if (binding != null) {
            singleton |= binding.mSingleton;
            if (binding.mImpl != cls) {
                return resolve(binding.mImpl, singleton);
            }
        } else if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
            Ln.w("MoDi: no mapping for %s", cls.getName());
            return null;
        }

        if (!singleton) {
            return build(cls, mContext);
        }
        synchronized (mState.mSingletons) {
            Object instance = mState.mSingletons.get(cls);
            if (instance == null) {
                instance = new MoDi(mState, mState.mAppContext).build(cls, mState.mAppContext);
                mState.mSingletons.put(cls, instance);
            }
            return instance;
        }
    }

    private Object build(Class<?> cls, Context context) {
        try {
            Constructor<?> ctor = null;
            for (Constructor<?> c : cls.getDeclaredConstructors()) {
                if (c.isAnnotationPresent(Inject.class)) {
                    ctor = c;
                    break;
                }
            }
            if (ctor == null) {
                ctor = cls.getDeclaredConstructor();
            }
            ctor.setAccessible(true);

            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (Context.class.isAssignableFrom(types[i])) {
                    args[i] = types[i].isInstance(context) ? context : mState.mAppContext;
                } else {
                    args[i] = resolve(types[i], false);
                }
            }
            return ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("MoDi cannot build " + cls.getName(), e.getCause());
        } catch (Exception e) {
            throw new RuntimeException("MoDi cannot build " + cls.getName(), e);
        }
    }
}

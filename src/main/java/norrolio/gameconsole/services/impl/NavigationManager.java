package norrolio.gameconsole.services.impl;

import java.util.HashMap;
import java.util.Map;

import norrolio.common.mvc.INavigationManager;

/**
 * Maps the console's screen names to the classes that show them.
 */
public class NavigationManager implements INavigationManager {

    private final Map<String, Class<?>> mViews = new HashMap<String, Class<?>>();

    @Override
    public synchronized void registerView(String name, Class<?> viewClass) {
        mViews.put(name, viewClass);
    }

    /** @return the class registered as name, or null */
    public synchronized Class<?> getView(String name) {
        return mViews.get(name);
    }
}

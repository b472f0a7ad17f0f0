package norrolio.common.mvc;

public interface INavigationManager {
    /** Registers the class (an activity) that shows the screen called name. */
    void registerView(String name, Class<?> viewClass);
}

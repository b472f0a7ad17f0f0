/*
 * Lets observers of changes carrying a T register and unregister.
 */
package norrolio.common.mvc;

public interface IObservable<T> {
    void registerObserver(IObserver<T> observer);

    void unregisterObserver(IObserver<T> observer);
}

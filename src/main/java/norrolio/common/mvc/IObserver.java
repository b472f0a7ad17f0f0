/*
 * Callback told of each change, with its sender and T argument.
 */
package norrolio.common.mvc;

public interface IObserver<T> {
    void onChanged(IObservable<T> sender, T args);
}

package norrolio.gameconsole.common;

import norrolio.common.mvc.IObservable;

/**
 * Reports packages that are installed, removed or replaced on the device. Observers are called on
 * the main thread.
 */
public interface IPackageStateReceiverObservable extends IObservable<PackageStateEventArgs> {
}

/*
 * Carries the amount asked for and the balance at the time, both in the message and through
 * getters. For example, requested 50 with balance 30 gives "Requested 50 coins, balance is 30".
 */
package norrolio.gameconsole.services;

/**
 * Thrown when a withdrawal would leave a negative coin balance.
 */
public class WithdrawException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mRequested;
    private final int mBalance;

    public WithdrawException(int requested, int balance) {
        super("Requested " + requested + " coins, balance is " + balance);
        mRequested = requested;
        mBalance = balance;
    }

    public int getRequested() {
        return mRequested;
    }

    public int getBalance() {
        return mBalance;
    }
}

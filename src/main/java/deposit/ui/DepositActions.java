/*
 * Calls the deposit rows make on their screen; showCamera's flags choose side and mode.
 */
package deposit.ui;

/**
 * What the deposit screen's rows ask of the screen.
 */
public interface DepositActions {
    void showItemErrors();

    void submitDeposit();

    void showCamera(boolean forFront, boolean autoMode);

    void takePhotos();
}

package norrolio.gameconsole.services;

/**
 * Keeps which part of the guided tour is running: 0 none, 1 the catalog tour, 2 the award dialog tour.
 */
public interface IGuidedTourManager {

    int NONE = 0;
    int CATALOG_PART = 1;
    int AWARD_DIALOG_PART = 2;

    void setPart(int part);

    int getPart();
}

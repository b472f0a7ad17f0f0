package norrolio.gameconsole.core.models;

/**
 * Which parts of the guided tour were already shown: part 1 on the first catalog run, part 2 on
 * the first level-up.
 */
public class GuidedTourState {

    private boolean mTutorialPart1Displayed;
    private boolean mTutorialPart2Displayed;

    public GuidedTourState() {
    }

    public GuidedTourState(boolean part1Displayed, boolean part2Displayed) {
        mTutorialPart1Displayed = part1Displayed;
        mTutorialPart2Displayed = part2Displayed;
    }

    public boolean wasTutorialPart1Displayed() {
        return mTutorialPart1Displayed;
    }

    public void setTutorialPart1Displayed(boolean displayed) {
        mTutorialPart1Displayed = displayed;
    }

    public boolean wasTutorialPart2Displayed() {
        return mTutorialPart2Displayed;
    }

    public void setTutorialPart2Displayed(boolean displayed) {
        mTutorialPart2Displayed = displayed;
    }
}

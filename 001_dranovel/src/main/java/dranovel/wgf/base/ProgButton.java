package dranovel.wgf.base;

import echopoint.PushButton;

/**
 * A push button that shows progress while its action runs. Its peer is ProgButtonUI.
 */
public class ProgButton extends PushButton {

    public ProgButton(String text) {
        super(text);
    }
}

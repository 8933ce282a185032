package dranovel.wgf.base;

/**
 * A push button drawn by the browser's style sheet. Its peer is CSPushButtonUI.
 */
public class CSPushButton extends echopoint.PushButton {
}

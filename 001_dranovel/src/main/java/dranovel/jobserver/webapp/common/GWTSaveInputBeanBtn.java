package dranovel.jobserver.webapp.common;

import echopoint.PushButton;

/**
 * The Save button of a screen that hosts a tasklet's customizer. In the browser a GWT customizer
 * (ServerSideGWTCustomizer frame) first sends its input bean to the server through its own RPC
 * (the GWT client side); then the button's action runs here as any push button's does.
 */
public class GWTSaveInputBeanBtn extends PushButton {

    public GWTSaveInputBeanBtn(String stText) {
        super(stText);
    }
}

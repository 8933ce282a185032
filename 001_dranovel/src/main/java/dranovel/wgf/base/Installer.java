/*
 * Binds this package's custom components to their rendering peers by calling each peer class's
 * static register method, either all at once or for one component class. In the two peers whose
 * code is shown, LinkButtonUI and FadeOutLabelUI, that call loads peer bindings under the
 * component's fully qualified class name.
 */
package dranovel.wgf.base;

public class Installer {

    /**
     * Runs fifteen peer registrations in a fixed order; a new component must be added both here
     * and as a branch in register(Class) to be reachable from both entry points.
     */
    public static void register() {
        PreTagContainerUI.register();
        JspComponentUI.register();
        LinkButtonUI.register();
        DatePickFieldUI.register();
        ServerSideGWTCustomizerUI.register();
        JSButtonUI.register();
        CSPushButtonUI.register();
        ProgressIconUI.register();
        ProgButtonUI.register();
        AbsoluteTextUI.register();
        NoUpdateContentPaneUI.register();
        ListBoxAdvUI.register();
        CDataHTMLContainerUI.register();
        FadeOutLabelUI.register();
        MyUploadSelectUI.register();
    }

    /**
     * Matches with == against exact classes, so a subclass of a listed component, an unlisted
     * class or null falls through every branch and registers nothing. Example:
     * register(FadeOutLabel.class) reaches the fourteenth branch and calls only
     * FadeOutLabelUI.register().
     */
    public static void register(Class componentClass) {
        if (componentClass == JspComponent.class)
            JspComponentUI.register();
        else if (componentClass == PreTagContainer.class)
            PreTagContainerUI.register();
        else if (componentClass == LinkButton.class)
            LinkButtonUI.register();
        else if (componentClass == DatePickField.class)
            DatePickFieldUI.register();
        else if (componentClass == ServerSideGWTCustomizer.class)
            ServerSideGWTCustomizerUI.register();
        else if (componentClass == JSButton.class)
            JSButtonUI.register();
        else if (componentClass == CSPushButton.class)
            CSPushButtonUI.register();
        else if (componentClass == ProgressIcon.class)
            ProgressIconUI.register();
        else if (componentClass == ProgButton.class)
            ProgButtonUI.register();
        else if (componentClass == AbsoluteText.class)
            AbsoluteTextUI.register();
        else if (componentClass == NoUpdateContentPane.class)
            NoUpdateContentPaneUI.register();
        else if (componentClass == ListBoxAdv.class)
            ListBoxAdvUI.register();
        else if (componentClass == CDataHTMLContainer.class)
            CDataHTMLContainerUI.register();
        else if (componentClass == FadeOutLabel.class)
            FadeOutLabelUI.register();
        else if (componentClass == MyUploadSelect.class)
            MyUploadSelectUI.register();
    }
}

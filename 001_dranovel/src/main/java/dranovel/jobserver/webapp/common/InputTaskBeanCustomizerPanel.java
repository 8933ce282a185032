package dranovel.jobserver.webapp.common;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nextapp.echo.CheckBox;
import nextapp.echo.Component;
import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.TextField;

import org.nortera.bundle.client.rpc.impl.MapWebletViewerEnums;
import org.nortera.bundle.client.ui.Weblet;

import dranovel.jobserver.util.TBCLCache;
import dranovel.jobserver.util.TBClassloadException;
import dranovel.jobserver.util.TBClassloadHandler;
import dranovel.wgf.acl.UserThreadLocal;
import dranovel.wgf.base.ServerSideGWTCustomizer;

/**
 * Hosts the input customizer of a tasklet (or weblet), the input-side twin of
 * OutputJavaBeanViewerPanel. A bundle with a GWT customizer module is shown in a
 * ServerSideGWTCustomizer frame, which saves the input itself. Otherwise the input bean is edited
 * here, one row per property of a plain type (text, number, yes/no, or a list of words).
 */
public class InputTaskBeanCustomizerPanel extends Panel {

    private boolean _bAppMode = false;
    private boolean _bGwtCustomizer = false;
    private Object _oInputBean = null;
    private List<PropertyDescriptor> _arProps = new ArrayList<PropertyDescriptor>();
    private List<Component> _arFields = new ArrayList<Component>();
    private AppErrorLabel _oMsgError = new AppErrorLabel();

    public InputTaskBeanCustomizerPanel(boolean bAppMode) {
        _bAppMode = bAppMode;
        setHorizontalAlignment(2);
    }

    /** Empties the panel; nothing is loaded. */
    public void clearGui() {
        removeAll();
        _oInputBean = null;
        _bGwtCustomizer = false;
        _arProps.clear();
        _arFields.clear();
    }

    public boolean isGWTCustomizer() {
        return _bGwtCustomizer;
    }

    /** The edited input bean; null for a GWT customizer or a bundle without input. */
    public Object getInputTaskBean() {
        return _oInputBean;
    }

    /**
     * Loads the customizer of the bundle stType for the input bean (null: a new bean of the
     * bundle's input class) of the version effective at dtEpoch (null: none yet).
     */
    public void loadCustomizer(String stType, Object oInputBean, File oPersistentDir, Weblet.Mode eMode, long lJobId,
            long lTaskId, Date dtEpoch, boolean bAppMode) throws TaskBeanLoadException {
        clearGui();
        _bAppMode = bAppMode;
        try {
            TBClassloadHandler oHandler = TBCLCache.getInstance().getHandler(stType);
            if (oHandler.isGWTCustomizer()) {
                _bGwtCustomizer = true;
                add(gwtFrame(oHandler, stType, eMode, lJobId, lTaskId, dtEpoch));
                return;
            }
            Class oInputClazz = oHandler.getInputBeanClazz();
            if (oInputBean == null && oInputClazz != null)
                oInputBean = oInputClazz.getDeclaredConstructor().newInstance();
            _oInputBean = oInputBean;
            if (oInputBean == null) {
                add(new Label("This " + (_bAppMode ? "Weblet" : "Tasklet") + " takes no input"));
                return;
            }
            BeanInfo oInfo = Introspector.getBeanInfo(oInputBean.getClass(), Object.class);
            Grid oGrid = new Grid();
            for (PropertyDescriptor oProp : oInfo.getPropertyDescriptors()) {
                if (oProp.getReadMethod() == null || oProp.getWriteMethod() == null || !isPlain(oProp.getPropertyType()))
                    continue;
                Object oValue = oProp.getReadMethod().invoke(oInputBean);
                Component oField;
                if (oProp.getPropertyType() == boolean.class || oProp.getPropertyType() == Boolean.class) {
                    CheckBox oBox = new CheckBox();
                    oBox.setSelected(Boolean.TRUE.equals(oValue));
                    oField = oBox;
                } else {
                    TextField oText = new TextField(40);
                    oText.setText(oValue == null ? "" : oValue instanceof String[] ? String.join(" ", (String[]) oValue)
                            : String.valueOf(oValue));
                    oField = oText;
                }
                oGrid.add(0, _arProps.size(), new Label(oProp.getDisplayName()));
                oGrid.add(1, _arProps.size(), oField);
                _arProps.add(oProp);
                _arFields.add(oField);
            }
            add(oGrid);
            add(_oMsgError);
        } catch (TBClassloadException e) {
            throw new TaskBeanLoadException("Problem loading the customizer of " + stType, e);
        } catch (Exception e) {
            throw new TaskBeanLoadException("Problem showing the input bean of " + stType, e);
        }
    }

    private static boolean isPlain(Class oType) {
        return oType == String.class || oType == String[].class || oType.isPrimitive() && oType != char.class
                || oType == Integer.class || oType == Long.class || oType == Double.class || oType == Boolean.class;
    }

    /**
     * Takes the edited values into the input bean; false, with the reason shown, when a value does
     * not fit its property. A GWT customizer has saved its input itself.
     */
    public boolean customizerSaveState() {
        _oMsgError.hide();
        for (int i = 0; i < _arProps.size(); i++) {
            PropertyDescriptor oProp = _arProps.get(i);
            Class oType = oProp.getPropertyType();
            Object oValue;
            try {
                if (_arFields.get(i) instanceof CheckBox) {
                    oValue = ((CheckBox) _arFields.get(i)).isSelected();
                } else {
                    String stText = ((TextField) _arFields.get(i)).getText();
                    stText = stText == null ? "" : stText;
                    if (oType == String.class)
                        oValue = stText;
                    else if (oType == String[].class)
                        oValue = stText.trim().length() == 0 ? new String[0] : stText.trim().split("\\s+");
                    else if (stText.trim().length() == 0 && !oType.isPrimitive())
                        oValue = null;
                    else if (oType == int.class || oType == Integer.class)
                        oValue = Integer.valueOf(stText.trim());
                    else if (oType == long.class || oType == Long.class)
                        oValue = Long.valueOf(stText.trim());
                    else if (oType == double.class || oType == Double.class)
                        oValue = Double.valueOf(stText.trim());
                    else if (oType == float.class)
                        oValue = Float.valueOf(stText.trim());
                    else if (oType == short.class)
                        oValue = Short.valueOf(stText.trim());
                    else
                        oValue = Byte.valueOf(stText.trim());
                }
                oProp.getWriteMethod().invoke(_oInputBean, oValue);
            } catch (NumberFormatException e) {
                _oMsgError.showText(oProp.getDisplayName() + ": not a number");
                return false;
            } catch (Exception e) {
                _oMsgError.showText(oProp.getDisplayName() + ": " + e);
                return false;
            }
        }
        return true;
    }

    /**
     * The frame of the bundle's GWT customizer module, reached through the web tier's appRedirect
     * the way OutputJavaBeanViewerPanel reaches an output viewer (js_uitype=customizer, js_mode the
     * Weblet mode's number (MapWebletViewerEnums), js_effdate the version's time or -1).
     */
    private ServerSideGWTCustomizer gwtFrame(TBClassloadHandler oHandler, String stType, Weblet.Mode eMode, long lJobId,
            long lTaskId, Date dtEpoch) {
        String stDir = oHandler.isStaticGwtAppletCompile() ? "www" : "www-dynamic";
        String stModule = oHandler.getCustomizerClass();
        String stSuperArg = "js_appjobtype=" + (_bAppMode ? 2 : 1) + "&js_uitype=customizer&js_username="
                + UserThreadLocal.getUsername() + "&js_jobid=" + lJobId + "&js_taskid=" + lTaskId + "&js_mode="
                + MapWebletViewerEnums.getWebletInt(eMode) + "&js_effdate=" + (dtEpoch == null ? -1 : dtEpoch.getTime()) + "&js_tasktype=" + stType
                + "&js_webletdir=www-gwt/" + stType + "/" + stDir + "/" + stModule + "/" + stModule + ".nocache.js";
        ServerSideGWTCustomizer oFrame = new ServerSideGWTCustomizer();
        oFrame.setScrolling("auto");
        oFrame.setFrameSrc("appRedirect?anyid=" + lJobId + "&js_superarg="
                + stSuperArg.replaceAll("&", "%26").replaceAll("=", "%3D"));
        oFrame.setWidth("100%");
        oFrame.setHeight("100%");
        return oFrame;
    }
}

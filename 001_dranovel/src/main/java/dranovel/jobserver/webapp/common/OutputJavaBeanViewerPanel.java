package dranovel.jobserver.webapp.common;

import java.io.File;
import java.lang.reflect.Constructor;

import nextapp.echo.Container;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Panel;

import org.nortera.bundle.client.rpc.impl.MapWebletViewerEnums;
import org.nortera.bundle.client.ui.BaseIOViewer;

import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.TBCLCache;
import dranovel.jobserver.util.TBClassloadException;
import dranovel.jobserver.util.TBClassloadHandler;
import dranovel.wgf.acl.UserThreadLocal;
import dranovel.wgf.base.ServerSideGWTCustomizer;
import dranovel.wgf.base.WebLog;

/**
 * The purpose of this class is to display output in a panel and display a custom object viewer 
 * based on the Tasklet class name.  Each Tasklet is responsible for either specifying its 
 * output viewer or using the default viewer provided.
 */
public class OutputJavaBeanViewerPanel extends Panel
{
    /**
     * Holds whichever viewer is current, either a Java bean viewer or a GWT frame.
     */
    private Container _oOutputContainer = new Container();
    private TaskBeanOutputViewer _oViewer = null;
    private String _stSelectedTaskBean = null;
    
    /**
     * Guards initGui so the grid is added only once.
     */
    private boolean _bGuiSet = false;

    private ServerSideGWTCustomizer _oGwtViewer = null;
    
    /** Creates a new instance of OutputJavaBeanViewerPanel */
    public OutputJavaBeanViewerPanel()
    {
        // Only the top strut is added here; the grid is built on the first loadViewer.
        add(Filler.createVerticalStrut(LookFeel.PANEL_VERTICAL_INSET));
        
    }

    /**
     * Idempotent. Without the flag, every load would add another grid below the last.
     */
    private void initGui() {
        if (! _bGuiSet) {
            _bGuiSet = true;
            
            Grid oOutputGrid = new Grid();
            oOutputGrid.setHeightUnits(2); //Effects point at which scrollbar appears in display window, percent will let vertical scroll
            oOutputGrid.setHeight(100);
            oOutputGrid.setWidthUnits(2);
            oOutputGrid.setWidth(99); //Allows a little bit of space between the outputContainer and the Vertical Scroll Bar, when the scrollbar shows up
            add(oOutputGrid);  //Just use a grid here to make sizing a bit easier...  Without sizing done this way, the OutputPanel will not be visible
            
            //All applications must provide a container to hold their UI interface
            oOutputGrid.add(0,0,_oOutputContainer);
        }
    }
    
    /**
     * Clears the window and puts the Tasklet name/version as the only thing displayed on the
     * panel.  This default method will retrieve the Demo version of the specified Tasklet output 
     * viewer and give the Demo a go by just launching the output viewer to the
     * specified Tasklet (not attached to any actual output).
     * 
     * @param stTaskletName The Tasklet Name to display the output viewer
     * @throws TaskBeanLoadException If the output viewer for the Tasklet could not be loaded.
     */
    public void loadViewer(String stTaskletName) throws TaskBeanLoadException
    {
        // Demo mode: no bean, no parameter file, and -1 for the job, run and task ids.
        loadViewer(stTaskletName, null, null, BaseIOViewer.Mode.DEMO, -1L, -1L, -1L);
    }
    
    /** 
     * Loads an output viewer base on the specified Tasklet
     * 
     * @param stTaskletName The Tasklet Name to display the output viewer
     * @throws TaskBeanLoadException If the output viewer for the Tasklet could not be loaded.
     * @param oOutputBean The Output Bean or null if in Demo Mode. 
     */
    public void loadViewer(String stTaskletName, Object oOutputBean, File oViewerParamFile, BaseIOViewer.Mode mode, long lJobId, long lRunId, long lTaskId) throws TaskBeanLoadException
    {
        // Only TBClassloadException is wrapped here. TaskBeanLoadException thrown inside passes
        // through unchanged.
        try {
	        initGui();
	        
            // Set before loading, so it changes even if loading then fails. The GWT branch reads
            // it for the path and query.
            _stSelectedTaskBean = stTaskletName;
	        
	        // The previous viewer is removed first, so a failed load leaves the panel empty.
	        _oOutputContainer.removeAll();  //Clear anything currently held in the output container
	        
	        TaskBeanOutputViewer oViewer = null;
	        TBClassloadHandler oClassLoadHandler = null;
            
            Class clsOutputBean = null;
            Class clsOutputViewer = null;
            boolean bGwtOutputViewer = false;
	        
            // Without a bean, the classes come from the handler looked up by name. With a bean,
            // the lookup passes the bean's own class loader and the bean's runtime class is used.
            if (oOutputBean == null) {
                oClassLoadHandler = TBCLCache.getInstance().getHandler(stTaskletName);
                clsOutputBean = oClassLoadHandler.getOutputBeanClazz();
                clsOutputViewer = oClassLoadHandler.getOutputViewerClazz();
                bGwtOutputViewer = oClassLoadHandler.isGWTOutputViewer();
                
            } else {
                oClassLoadHandler = TBCLCache.getInstance().getHandler(stTaskletName, 
                        oOutputBean.getClass().getClassLoader());
                clsOutputBean = oOutputBean.getClass();
                clsOutputViewer = oClassLoadHandler.getOutputViewerClazz();
                bGwtOutputViewer = oClassLoadHandler.isGWTOutputViewer();
            }
            
	        // Fallback viewers: neither class gives NoViewerOrOutputBeanViewer; a bean class
	        // without a viewer gives NoOutputBeanViewer; a viewer without a bean class gives
	        // NoOutputBeanForViewer. Class.forName resolves them by name, so renaming or moving
	        // them fails only at run time.
	        if (clsOutputBean == null && clsOutputViewer == null) {
	            try {
	                clsOutputViewer = Class.forName("dranovel.jobserver.webapp.common.NoViewerOrOutputBeanViewer");
	            } catch (ClassNotFoundException e) {
	                WebLog.getInstance().logError(e);
	                throw new TaskBeanLoadException("Not able to find NoViewerOrOutputBeanViewer");
	            }
	        } else if (clsOutputBean != null && clsOutputViewer == null) {
	            try {
	                clsOutputViewer = Class.forName("dranovel.jobserver.webapp.common.NoOutputBeanViewer");
	            } catch (ClassNotFoundException e) {
	                WebLog.getInstance().logWarn("NoOutputBeanViewer not found", e);
	                throw new TaskBeanLoadException("Not Able to load NoOutputBeanViewer");
	            }
	        } else if (clsOutputBean == null && clsOutputViewer != null) {
	            try {
	                clsOutputViewer = Class.forName("dranovel.jobserver.webapp.common.NoOutputBeanForViewer");
	            } catch (ClassNotFoundException e) {
	                WebLog.getInstance().logWarn("NoOutputBeanForViewer not found", e);
	                throw new TaskBeanLoadException("Not able to load NoOutputBeanForViewer");
	            }
	        }
	        // In demo, the handler supplies a default bean. If no bean class exists, the bean
	        // stays null.
	        if (oOutputBean == null && clsOutputBean != null) {
	            oOutputBean = oClassLoadHandler.getDefaultOutputBean();  //Will be created as demo output	            
	        }
            // getDeclaredConstructor matches parameter types exactly, so the viewer must declare
            // (Object, File, int). A constructor taking a narrower bean type is not found. An
            // empty File and help topic id 0 are passed.
            if (!bGwtOutputViewer) {
                //Non-GWT output viewer: created through its (Object, File, int) constructor
    	        try {
    	            Constructor oConst = null;
    	            Object oConstParams[] = null;
    	            
    	            Class clsOutputModel = new Object().getClass();
    	            File oEmptyFile = new File("");
    	            Class clsFile = oEmptyFile.getClass(); 
    	            
    	            int nHelpTopicId = 0;
                    
                    oConst = clsOutputViewer.getDeclaredConstructor(
                            new Class[]{clsOutputModel, clsFile, int.class});
    	            oConstParams = new Object[]{oOutputBean, oEmptyFile, new Integer(nHelpTopicId)};
                    
                    // Any reflection failure, including an exception thrown by the viewer's
                    // constructor, is logged and rethrown as TaskBeanLoadException.
                    oViewer = (TaskBeanOutputViewer)oConst.newInstance(oConstParams);
                    
    	        } catch(Exception e) {
    	            WebLog.getInstance().logError(e);
    	            throw new TaskBeanLoadException("Not able to create OutputViewer class for Tasklet");
    	        }
            }
            // Both are cleared so that after this load only one kind of viewer is referenced.
            _oViewer = null;
	        _oGwtViewer = null;
	        
            if (bGwtOutputViewer) {
                String dirName = "www";
                
                // A static GWT compile is served from "www", anything else from "www-dynamic".
                if (!oClassLoadHandler.isStaticGwtAppletCompile()) dirName = "www-dynamic";
                ResourceFactory.getInstance();
                
                // The job id doubles as the GWT session id and also appears as anyid in the frame
                // URL.
                long gwtSessionId = lJobId;
                
                long taskId = lTaskId;
                long runId = lRunId;
                long effDate = -1;
                int modeInt = MapWebletViewerEnums.getViewerInt(mode);
                
                String taskType = _stSelectedTaskBean;
                String appletType = null;
                String username = UserThreadLocal.getUsername();                
                
                ServerSideGWTCustomizer gwtViewer = new ServerSideGWTCustomizer();
                
                gwtViewer.setScrolling("auto");
                
                String fs = "/";
                // For example, tasklet Foo with viewer class FooViewer, compiled statically, gives
                // www-gwt/Foo/www/FooViewer/FooViewer.nocache.js.
                String webletDirPath = "www-gwt" + fs + _stSelectedTaskBean + fs + dirName + fs + 
                    oClassLoadHandler.getOutputViewerClass() + fs + oClassLoadHandler.getOutputViewerClass() + ".nocache.js";                
                // The values are joined as given into an inner query. The whole string is escaped
                // afterwards so it travels as one parameter.
                String superArg = 
                    "js_appjobtype=1&js_uitype=outputviewer&js_username="+username+"&"+                    
                    "js_jobid="+gwtSessionId+"&"+
                    "js_runid="+runId+"&"+
                    "js_taskid="+taskId+"&"+
                    "js_mode="+modeInt+"&"+
                    "js_effdate="+effDate+"&"+
                    "js_tasktype="+_stSelectedTaskBean+"&"+
                    "js_webletdir="+webletDirPath;
                
                // This keeps the inner & and = from splitting the outer query, so everything stays
                // inside js_superarg.
                superArg = escapeParam(superArg);
                gwtViewer.setFrameSrc("appRedirect?anyid="+gwtSessionId+"&js_superarg="+superArg);
                gwtViewer.setWidth("100%");
                gwtViewer.setHeight("100%");           
                _oGwtViewer = gwtViewer; 
    
                _oOutputContainer.add(_oGwtViewer);
            } else {
                _oViewer = oViewer;
                _oOutputContainer.add(oViewer);
            }	        
        } catch (TBClassloadException e) {
            WebLog.getInstance().logError(e);
            throw new TaskBeanLoadException("Problem creating OutputViewer UI", e);
        } 
    }
    
    /**
     * Only the container is emptied. _oViewer, _oGwtViewer and the selected tasklet name keep
     * their values.
     */
    public void clearGui() {
        _oOutputContainer.removeAll();
     
    }

    /**
     * & and = are not regex metacharacters, so replaceAll treats them literally. For example,
     * "a=1&b=2" becomes "a%3D1%26b%3D2".
     */
    private String escapeParam(String str) {
        return str.replaceAll("&", "%26").replaceAll("=", "%3D");
    }
    
}

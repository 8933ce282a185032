/*
 * Wraps a ShellScriptInput and forwards each getter to it, so code that has the proxy reads the
 * same script settings as the wrapped bean. The class implements GWT's IsSerializable, and the
 * no-argument constructor meets that mechanism's rule. isStreamStdOutError passes on a boxed
 * Boolean, which callers unbox.
 */
package org.melmevio.shellscript.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ShellScriptInputTaskletProxy implements IsSerializable {
     private ShellScriptInput inputJavaBean = null;

    public ShellScriptInputTaskletProxy(ShellScriptInput javaInputTasklet) {
        super();
        this.inputJavaBean = javaInputTasklet;
    }

    /**
     * The no-argument constructor leaves the delegate null, so a getter called on an instance
     * built this way throws NullPointerException.
     */
    private ShellScriptInputTaskletProxy() {
        super();
        
    }

    public String[] getInputEnvironmentNames() {
        return inputJavaBean.getInputEnvironmentNames();
    }

    public boolean isFailureOnNonZeroExit() {
        return inputJavaBean.isFailureOnNonZeroExit();
    }

    public  boolean isFailureOnStdError() {
        return inputJavaBean.isFailureOnStdError();
    }

    public boolean isHideArgValues() {
        return inputJavaBean.isHideArgValues();
    }

    public boolean isSaveStatusMsgToJobContext() {
        return inputJavaBean.isSaveStatusMsgToJobContext();
    }

    public boolean isSaveStatusMsgToTaskletContext() {
        return inputJavaBean.isSaveStatusMsgToTaskletContext();
    }

    public String getWorkingDirectory() {
        return inputJavaBean.getWorkingDirectory();
    }

    public Boolean isStreamStdOutError() {
        return inputJavaBean.isStreamStdOutError();
    }

}

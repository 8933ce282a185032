/*
 * Holds, as strings, the settings for an iframe that ServerSideGWTCustomizerUI renders: size,
 * source, name, scrolling and overflow. Each null property is left off the iframe.
 * getIframeOverflowStyle joins the two overflow values into one CSS style string.
 */
package dranovel.wgf.base;

import java.io.Serializable;

import nextapp.echo.Component;

public class ServerSideGWTCustomizer extends Component implements Serializable {
    private String width = null;
    private String height = null;
    private String frameSrc = null;
    /**
     * The iframe name is "jsgwtiframe" unless the second constructor or setGwtIFrameName replaces
     * it.
     */
    private String gwtIFrameName = "jsgwtiframe";
    private String scrolling = null;
    private String iframeOverflowx = null;//overflow-x attribute
    private String iframeOverflowy = null;//overflow-y attribute

    public ServerSideGWTCustomizer() {
        super();
    }

    public ServerSideGWTCustomizer(String gwtIFrameName) {
        super();
        this.gwtIFrameName = gwtIFrameName;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getFrameSrc() {
        return frameSrc;
    }

    public void setFrameSrc(String frameSrc) {
        this.frameSrc = frameSrc;
    }

    public String getGwtIFrameName() {
        return gwtIFrameName;
    }

    public void setScrolling(String scrolling) {
        this.scrolling = scrolling;
    }

    public String getScrolling() {
        return scrolling;
    }
    
    public String getIframeOverflowStyle(){
        // Returns null when neither overflow value is set, so the peer adds no style attribute.
        if(iframeOverflowx==null && iframeOverflowy ==null){
            return null;
        }
        if(iframeOverflowx!=null && iframeOverflowy!=null){
            // With both values set, y comes first: x "hidden" and y "auto" give
            // "overflow-y:auto;overflow-x:hidden".
            return "overflow-y:"+iframeOverflowy+";"+"overflow-x:"+iframeOverflowx;
        }
        if(iframeOverflowx!=null){
            return "overflow-x:"+iframeOverflowx;
        }else{
            return "overflow-y:"+iframeOverflowy;
        }
    }
    public void seIframeOverflowx(String iframeOverflowx) {
        this.iframeOverflowx = iframeOverflowx;
    }
    public void seIframeOverflowy(String iframeOverflowy) {
        this.iframeOverflowy = iframeOverflowy;
    }

    /**
     * @param frameName the frameName to set
     */
    public void setGwtIFrameName(String frameName) {
        this.gwtIFrameName = frameName;
    }
}

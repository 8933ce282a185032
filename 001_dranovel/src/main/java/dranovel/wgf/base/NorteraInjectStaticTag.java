/*
 * Prints the doctype, head or body markup named by the sectionName attribute, taking it from a
 * weblet's nortera.xml or from built-in defaults. doEndTag picks the section, calls readXMLFile
 * and prints the page-scope attribute that the read stored. readXMLFile resolves the file from the
 * js_webletdir request parameter under the jobserver directory and caches the result in page
 * scope. Several tags on one page therefore share one read.
 */
package dranovel.wgf.base;

import java.io.File;
import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import dranovel.jobserver.util.ResourceFactory;

/**
 * Writes one section of page markup (doctype, head or body), taken from a weblet's nortera.xml or
 * from built-in defaults.
 */
public final class NorteraInjectStaticTag extends TagSupport {
    private static final String DOCTYPE="docType";
    private static final String HEAD="head";
    private static final String BODY="body";
    private static final String DEFAULT_HEAD="<meta http-equiv='content-type' content='text/html; charset=UTF-8'>\n<meta http-equiv='Expires' content='0'>";
    private static final String DEFAULT_DOCTYPE="<!DOCTYPE html>\n<html>";
    private static final String DEFAULT_BODY="<div id='go-loadingdiv'>\n<table width='100%' height='30%'>  <tbody>   <tr>    <td valign='middle' align='center'>     <div align='center' valign='middle' width='100%'>      <img src='images/busy_bigrotation2.gif' alt='Loading......' />     </div>      </td>    </tr>  </tbody> </table></div>";
    private String sectionName=null;
    public String getSectionName() {
        return sectionName;
    }
    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }
    @Override
    public int doStartTag() throws JspException {
        return SKIP_BODY;
    }
    @Override
    public int doEndTag() throws JspException {
        // A null sectionName throws inside the try and is rethrown as a JspException. A name
        // matching none of the three sections prints nothing.
        try {
            String str = null;
            if(getSectionName().equalsIgnoreCase(DOCTYPE)){
                readXMLFile();
                str = (String)pageContext.getAttribute("js__nortera_doctype");
            }
            else if(getSectionName().equalsIgnoreCase(HEAD)){
                readXMLFile();
                str = (String)pageContext.getAttribute("js__nortera_head");
            }
            else if(getSectionName().equalsIgnoreCase(BODY)){
                readXMLFile();
                str = (String)pageContext.getAttribute("js__nortera_body");
                // Only the body falls back here. Doctype and head get their defaults only when no
                // nortera.xml was read.
                if(str == null){
                	str = DEFAULT_BODY;
                }
            }
            // A null value, such as a doctype or head absent from a nortera.xml that was read,
            // prints nothing.
            if(str!=null){
                pageContext.getOut().print(str);
            }
            return EVAL_PAGE;
        } catch (Exception e) {
            throw new JspException(e.toString());
        }
    }
    
    private void readXMLFile() throws Exception {
        // The flag is page-scoped, so the file is read at most once per page, whichever section
        // asks first.
        Object js__nortera_file_read = pageContext.getAttribute("js__nortera_file_read");
        if(js__nortera_file_read!=null){
            return;
        }
        String js_webletdir = pageContext.getRequest().getParameter("js_webletdir");
        ResourceFactory resourceFactory = ResourceFactory.getInstance();
        // On a backslash separator, forward slashes in the parameter become backslashes so the
        // built path uses one separator.
        if(ResourceFactory.FILESEP.equals("\\") && js_webletdir != null){
            js_webletdir = js_webletdir.replace('/', '\\');
        }
        // The jobserver directory is root/sys/app/webapps/jobserver, built with
        // ResourceFactory.FILESEP between parts.
        String jobserverDir = resourceFactory.getRootPath()+ResourceFactory.FILESEP +
            "sys"+ResourceFactory.FILESEP +"app"+ResourceFactory.FILESEP +"webapps"+ResourceFactory.FILESEP +
            "jobserver";
        String soafacesxml = jobserverDir+ResourceFactory.FILESEP +js_webletdir+ResourceFactory.FILESEP +"nortera.xml";
        File file = new File(soafacesxml);
        NorteraXMLReader reader = null;
        NorteraXMLResult r = null;
        // The file is parsed only if it exists and its canonical path lies under the jobserver
        // directory. Otherwise r stays null and the defaults apply.
        if(file.exists() && isWithin(new File(jobserverDir), file)){
            reader = new NorteraXMLReader(file);
            r = reader.execute();
        }
        // The flag is set even when no file was read, so the defaults are stored once too. If
        // execute throws, the flag stays unset.
        pageContext.setAttribute("js__nortera_file_read", "true");
        if(r!=null){
            if(r.getDoctype()!=null){
                // Each stored value is trimmed of surrounding whitespace.
                pageContext.setAttribute("js__nortera_doctype", r.getDoctype().trim());
            }
            if(r.getHead()!=null){
                pageContext.setAttribute("js__nortera_head", r.getHead().trim());
            }
            if(r.getBody()!=null){
                pageContext.setAttribute("js__nortera_body", r.getBody().trim());
            }
        }
        else{
            // No default body is stored here. doEndTag supplies DEFAULT_BODY when the body
            // attribute is null.
            pageContext.setAttribute("js__nortera_doctype", DEFAULT_DOCTYPE);
            pageContext.setAttribute("js__nortera_head", DEFAULT_HEAD);
        }
    }

    private static boolean isWithin(File baseDir, File file) throws IOException {
        // Canonical paths resolve ".." and links before the prefix test.
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator stops a sibling from matching: with base /r/jobserver, the file
        // /r/jobserver2/x is tested against "/r/jobserver/" and fails.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
}

// Stand-in for org.ajax4jsf.webapp.WebXml (ajax4jsf / RichFaces 3): the ajax4jsf filter settings of web.xml.
package org.ajax4jsf.webapp;

public class WebXml {

    private static final WebXml INSTANCE = new WebXml();

    public static WebXml getInstance() {
        return INSTANCE;
    }

    /** URI prefix of the global (framework) resources. */
    public String getGlobalResourcePrefix() {
        // Fixed here, unlike RichFaces, which takes it from the web.xml settings.
        return "/a4j/g/";
    }
}

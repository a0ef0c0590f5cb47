// Stand-in for org.ajax4jsf.context.AjaxContext (ajax4jsf / RichFaces 3): the ajax state of one request, kept in the
// request map; records the ids of the areas to re-render.
package org.ajax4jsf.context;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class AjaxContext {

    private static final String AJAX_CONTEXT_KEY = "ajaxContext";

    private final Set<String> ajaxRenderAreas = new LinkedHashSet<String>();

    public static AjaxContext getCurrentInstance(FacesContext context) {
        Map<String, Object> requestMap = context.getExternalContext().getRequestMap();
        AjaxContext ajaxContext = (AjaxContext) requestMap.get(AJAX_CONTEXT_KEY);
        if (ajaxContext == null) {
            ajaxContext = new AjaxContext();
            requestMap.put(AJAX_CONTEXT_KEY, ajaxContext);
        }
        return ajaxContext;
    }

    public void addComponentToAjaxRender(UIComponent base, String id) {
        ajaxRenderAreas.add(id);
    }
}

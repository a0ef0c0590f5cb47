// Stand-in for org.ajax4jsf.resource.InternetResourceBase (ajax4jsf / RichFaces 3): a resource with its renderer
// and modification date.
package org.ajax4jsf.resource;

import java.util.Date;

public abstract class InternetResourceBase implements InternetResource {

    private ResourceRenderer renderer;
    private Date lastModified;

    public void setRenderer(ResourceRenderer renderer) {
        this.renderer = renderer;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}

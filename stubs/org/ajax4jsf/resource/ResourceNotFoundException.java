// Stand-in for org.ajax4jsf.resource.ResourceNotFoundException (ajax4jsf / RichFaces 3).
package org.ajax4jsf.resource;

import javax.faces.FacesException;

public class ResourceNotFoundException extends FacesException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message) {
        super(message);
    }
}

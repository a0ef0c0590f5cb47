// Stand-in for org.ajax4jsf.resource.ResourceRenderer (ajax4jsf / RichFaces 3): sends a resource of one type.
package org.ajax4jsf.resource;

public interface ResourceRenderer {
}

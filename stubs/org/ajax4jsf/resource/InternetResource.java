// Stand-in for org.ajax4jsf.resource.InternetResource (ajax4jsf / RichFaces 3): a resource served to the browser.
package org.ajax4jsf.resource;

public interface InternetResource {
}

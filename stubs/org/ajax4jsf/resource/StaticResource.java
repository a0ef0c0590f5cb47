// Stand-in for org.ajax4jsf.resource.StaticResource (ajax4jsf / RichFaces 3): a resource read from a path.
package org.ajax4jsf.resource;

public class StaticResource extends InternetResourceBase {

    private final String path;

    public StaticResource(String path) {
        this.path = path;
    }
}

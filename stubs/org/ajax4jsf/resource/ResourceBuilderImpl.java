// Stand-in for org.ajax4jsf.resource.ResourceBuilderImpl (ajax4jsf / RichFaces 3): looks up resources by key and
// renderers by file extension. No resources or renderers are registered here.
package org.ajax4jsf.resource;

public class ResourceBuilderImpl {

    private final long startTime = System.currentTimeMillis();

    public InternetResource getResource(String key) throws ResourceNotFoundException {
        throw new ResourceNotFoundException(key);
    }

    protected ResourceRenderer getRendererByExtension(String extension) {
        return null;
    }

    public long getStartTime() {
        return startTime;
    }
}

/*
 * Extends the Ajax4jsf resource builder so that keys starting with a product-specific prefix are
 * served as static resources with that prefix removed. All other keys go to the standard lookup.
 */
package com.alvavia.mc.ui.util;

import com.alvavia.service.AppContext;

import java.util.Date;

import org.ajax4jsf.resource.InternetResource;
import org.ajax4jsf.resource.InternetResourceBase;
import org.ajax4jsf.resource.ResourceBuilderImpl;
import org.ajax4jsf.resource.ResourceNotFoundException;
import org.ajax4jsf.resource.ResourceRenderer;
import org.ajax4jsf.resource.StaticResource;

import unnamed.Messages;

public class ResourceBuilderImplUBNT extends ResourceBuilderImpl {

	/**
	 * The prefix ends with the product id. FacesUtils.getClientResourcePrefix adds the same prefix
	 * to generated URLs.
	 */
	public static final String UBNT_RESOURCE_PREFIX = Messages.get("") + new AppContext.ProductDescriptor().getProductId();

	@Override
	public InternetResource getResource( String key ) throws ResourceNotFoundException   {
		String u = key;
		if( u.startsWith(UBNT_RESOURCE_PREFIX) ) {
			// replace removes every occurrence of the prefix, not only the leading one.
			u = u.replace(UBNT_RESOURCE_PREFIX, "");
            InternetResourceBase resource = new StaticResource(u);
            // The renderer is chosen by the extension, dot included. A name with no dot, or whose
            // only dot is its first character, gets no renderer and no error.
            int i = u.lastIndexOf('.');
            if (i > 0) {
                String type = u.substring(i);
                ResourceRenderer renderer = getRendererByExtension(type);
                if (null != renderer) {
                    resource.setRenderer(renderer);
                } else {
                    // Throw exception if resource has not renderer for
                    // this type .
                	throw new ResourceNotFoundException( Messages.get("") + u);
                }
            }
            // Last-modified is the builder's start time, so a served resource's date changes only
            // when that start time does.
            resource.setLastModified(new Date(getStartTime()));
            return resource;
		} else {
			return super.getResource(key);
		}
	}
}

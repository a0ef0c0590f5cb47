/*
 * Registers the JAX-RS resource classes of the REST API, building a fresh set of the four resource
 * classes on every call.
 */
package com.alvavia.mc.api;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ApiApplicationRs extends Application {
         
	 @Override 
	 public Set<Class<?>> getClasses() {
         final Set<Class<?>> resources = new HashSet<Class<?>>();

         // register resources
         resources.add(DeviceGroupResource.class);
         resources.add(DevicesResource.class);
         resources.add(TaskResource.class);
         resources.add(SystemResource.class);
         return resources;
     }
}

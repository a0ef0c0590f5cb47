// Stand-in for org.ajax4jsf.cache.CacheException (ajax4jsf / RichFaces 3).
package org.ajax4jsf.cache;

public class CacheException extends Exception {

    private static final long serialVersionUID = 1L;
}

// Stand-in for org.ajax4jsf.cache.CacheLoader (ajax4jsf / RichFaces 3): makes the value of a missing cache key.
package org.ajax4jsf.cache;

public interface CacheLoader {

    Object load(Object key, Object context) throws CacheException;
}

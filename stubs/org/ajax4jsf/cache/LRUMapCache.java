// Stand-in for org.ajax4jsf.cache.LRUMapCache (ajax4jsf / RichFaces 3): a cache filled by its loader.
package org.ajax4jsf.cache;

public class LRUMapCache {

    private final CacheLoader loader;

    public LRUMapCache(CacheLoader loader) {
        this.loader = loader;
    }
}

/*
 * Builds each new DiskPage for the cache's pool, sized to the page size given at construction.
 */
package com.midaza.rt.backend.navajo.storage;

import com.midaza.rt.util.resource.Factory;

/**
 * Pool factory creating the pages of a page cache.
 */
final class DiskPageCache$1 implements Factory {
    private final int pageSize;
    private final DiskPageCache cache;

    DiskPageCache$1(int pageSize, DiskPageCache cache) {
        this.pageSize = pageSize;
        this.cache = cache;
    }

    public Object create() {
        // The penalty is read from the cache on every call, not stored here.
        return new DiskPage(this.cache.dirtyPageSwapOutPenalty, pageSize);
    }
}

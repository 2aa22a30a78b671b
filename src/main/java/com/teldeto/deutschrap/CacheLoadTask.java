package com.teldeto.deutschrap;

/**
 * A load of the cache index that waits on the cache service.
 */
final class CacheLoadTask {
}

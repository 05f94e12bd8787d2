/*
 * Default subclass whose send and drainTo do nothing, so no key is ever queued and the inherited
 * flush thread only parks for the interval on each pass.
 */
package org.ralberex.dao.cache;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步持久化缓存处理（默认）
 *
 */
public class DefaultPersistentAsynCacheExecutorFactory extends AbstractAsynCacheExecutorFactory {

    private static Logger logger = LoggerFactory.getLogger(DefaultPersistentAsynCacheExecutorFactory.class);

    public DefaultPersistentAsynCacheExecutorFactory() {

    }

    @Override
    public void send(String key) {
    }

    @Override
    public void drainTo(Collection<CacheKey> keysCache, int maxElements) {
    }
}

/*
 * Queues cache keys in memory, each stamped with the time of send, for the base class's flush
 * thread to drain in batches.
 */
package org.ralberex.dao.cache;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步内存队列方式处理缓存
 *
 */
public class MemoryAsynCacheExecutorFactory extends AbstractAsynCacheExecutorFactory {

    private static Logger logger = LoggerFactory.getLogger(MemoryAsynCacheExecutorFactory.class);

    private static final Integer QUEUE_SIZE = 2048;

    /**
     * Static, so every instance of this class shares one queue holding at most 2048 keys.
     */
    private static ArrayBlockingQueue<CacheKey> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);

    @Override
    public void send(String key) {
        try {
            CacheKey cacheKey = new CacheKey();
            cacheKey.setKey(key);
            cacheKey.setTimestamp(System.currentTimeMillis());
            // put blocks the caller while the queue is full, until the flush thread drains some
            // space; an interrupt lands in the catch below and the key is dropped.
            queue.put(cacheKey);
        } catch (Exception e) {
            logger.error("send to queue error:", e);
        }
    }

    @Override
    public void drainTo(Collection<CacheKey> keysCache, int maxElements) {
        queue.drainTo(keysCache, maxElements);
    }
}

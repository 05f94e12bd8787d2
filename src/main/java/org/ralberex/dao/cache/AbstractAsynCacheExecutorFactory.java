/*
 * Base class for delayed cache eviction. Subclasses queue keys through send and hand them back
 * through drainTo. A single background thread, started in the constructor, pulls them in batches
 * and deletes each key from the DAO cache once it is at least flushIntervalTime seconds old. When
 * a batch comes back empty, the thread parks for the interval instead of spinning. destroy calls
 * shutdownNow, which interrupts that thread and ends its loop.
 */
package org.ralberex.dao.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.ralberex.dao.GeliUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * 异步缓存执行程序基类
 *
 */
public abstract class AbstractAsynCacheExecutorFactory implements DisposableBean {

    private static Logger logger = LoggerFactory.getLogger(AbstractAsynCacheExecutorFactory.class);

    /**
     * The first loop pass only sets this flag and loops again, so drainTo is first called on the
     * second pass.
     */
    private volatile boolean isReady = false;

    //每次擦除最大的缓存数量，防止一次置空所有内容
    private int maxFlushQueueSize = 10;

    //擦除缓存间隔时间，单位秒
    private int flushIntervalTime = 3;

    /**
     * Batch buffer used only by the flush thread; it is cleared after each flush and after any
     * error, so a key whose deletion fails is dropped rather than retried.
     */
    private List<CacheKey> keysCache = new ArrayList<CacheKey>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AbstractAsynCacheExecutorFactory() {
        logger.debug("AsynCacheFlushTask start...");
        executor.execute(new AsynCacheFlushTask());
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }

    public abstract void send(String key);

    public abstract void drainTo(Collection<CacheKey> keysCache, int maxElements);

    private class AsynCacheFlushTask implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (!isReady) {
                        isReady = true;
                        continue;
                    }
                    logger.debug("AsynCacheFlushTask running...");
                    // Takes at most maxFlushQueueSize keys, 10 by default, so one pass evicts no
                    // more than that many entries.
                    drainTo(keysCache, maxFlushQueueSize);
                    if (keysCache.size() > 0) {
                        flushCache(keysCache);
                        keysCache.clear();
                    } else {
                        try {
                            // parkNanos returns early on interrupt and leaves the interrupted
                            // status set, so after shutdownNow the while test ends the loop.
                            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(flushIntervalTime));
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    keysCache.clear();
                    logger.error("AsynCacheFlushTask", e);
                }
            }
        }

        private void flushCache(List<CacheKey> cacheKeys) {
            if (cacheKeys != null && cacheKeys.size() > 0) {
                //判断缓存是否超过最小擦除时间，如达到最小擦除时间则执行删除，否则休眠
                for (CacheKey cacheKey : cacheKeys) {
                    // The key's age since send. With the default 3 seconds, a key sent 1200 ms ago
                    // makes the thread park 1800 ms before deleting it, while a key older than
                    // 3000 ms is deleted at once.
                    long flushInterval = System.currentTimeMillis() - cacheKey.getTimestamp();
                    if (flushInterval < TimeUnit.SECONDS.toMillis(flushIntervalTime)) {
                        long millisTime = TimeUnit.SECONDS.toMillis(flushIntervalTime) - flushInterval;
                        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(millisTime));
                    }
                    GeliUtils.getDao().deleteCache(cacheKey.getKey());
                }
            }
        }
    }

    public void setMaxFlushQueueSize(int maxFlushQueueSize) {
        this.maxFlushQueueSize = maxFlushQueueSize;
    }

    /**
     * In seconds; it serves both as the minimum age before a key is deleted and as the idle park
     * time when no keys are waiting.
     */
    public void setFlushIntervalTime(int flushIntervalTime) {
        this.flushIntervalTime = flushIntervalTime;
    }
}

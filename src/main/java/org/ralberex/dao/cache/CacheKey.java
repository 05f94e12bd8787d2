/*
 * Plain holder for a cache key and a timestamp; the timestamp stays zero until setTimestamp is
 * called.
 */
package org.ralberex.dao.cache;

/**
 * 待擦除的缓存key及其加入队列的时间
 *
 */
public class CacheKey {

    private String key;

    private long timestamp;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

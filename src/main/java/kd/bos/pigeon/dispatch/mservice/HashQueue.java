package kd.bos.pigeon.dispatch.mservice;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 带键的有界先进先出队列<br/>
 * A key already waiting is not queued twice.
 */
public class HashQueue<K, V> {

    /** 队列长度上限*/
    private final int max;

    private final Map<K, V> map = new LinkedHashMap<>();

    public HashQueue(int max) {
        this.max = max;
    }

    /**
     * Returns false when max entries wait; a key already waiting counts as taken and keeps its
     * first value.
     */
    public synchronized boolean offer(K key, V value) {
        if (map.containsKey(key)) {
            return true;
        }
        if (map.size() >= max) {
            return false;
        }
        map.put(key, value);
        notifyAll();
        return true;
    }

    /** Waits until an entry is there and removes the oldest. */
    public synchronized V take() throws InterruptedException {
        while (map.isEmpty()) {
            wait();
        }
        Iterator<V> iterator = map.values().iterator();
        V value = iterator.next();
        iterator.remove();
        return value;
    }

    public synchronized int size() {
        return map.size();
    }
}

/*
 * Accepts requests, stamps each with an increasing sequence id and registers it by that id, then
 * places it in a priority queue shared with the dispatcher threads. The id ordering makes the
 * queue hand requests out in arrival order. start() replaces any running dispatchers with a fresh
 * set, one per pool slot. Results reach the caller through the ResponseDelivery, which by default
 * posts to a handler on the main looper.
 */
package com.jalvaren.sdk.network;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

final class RequestQueue {

    /**
     * incrementAndGet makes the first id 1 and keeps ids unique when several threads add at once.
     */
    private AtomicInteger sequenceGenerator = new AtomicInteger();
    /**
     * add and cancelAll both lock this map, because HashMap is not thread safe.
     */
    private final HashMap<Integer, Request<?>> currentRequests = new HashMap<>();
    private final PriorityBlockingQueue<Request<?>> networkQueue = new PriorityBlockingQueue<>();
    private final BasicNetwork network;
    private NetworkDispatcher[] dispatchers;
    private final ResponseDelivery delivery;

    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    RequestQueue(BasicNetwork network, int threadPoolSize, ResponseDelivery delivery) {
        this.network = network;
        this.dispatchers = new NetworkDispatcher[threadPoolSize];
        this.delivery = delivery;
    }

    RequestQueue(BasicNetwork network, int threadPoolSize) {
        this(network, threadPoolSize, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
    }

    RequestQueue(BasicNetwork network) {
        this(network, DEFAULT_NETWORK_THREAD_POOL_SIZE);
    }

    /**
     * Stopping first means a second call to start quits the earlier dispatchers instead of leaving
     * them running beside the new ones.
     */
    void start() {
        stop();
        for (int i = 0; i < dispatchers.length; i++) {
            NetworkDispatcher networkDispatcher = new NetworkDispatcher(networkQueue, network, delivery);
            dispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
    }

    void stop() {
        for (int i = 0; i < dispatchers.length; i++) {
            if (dispatchers[i] != null) {
                dispatchers[i].quit();
            }
        }
    }

    /**
     * Only sets each request's cancel flag; the requests stay in the network queue.
     */
    void cancelAll() {
        synchronized (currentRequests) {
            for (Integer key : currentRequests.keySet()) {
                Request<?> request = currentRequests.get(key);
                request.cancel();
            }
        }
    }

    <T> Request<T> add(Request<T> request) {
        // The id is set before the request enters the priority queue, which orders its entries by
        // this id.
        Integer sequenceId = getSequenceNumber();
        request.setSequenceId(sequenceId);
        synchronized (currentRequests) {
            currentRequests.put(sequenceId, request);
        }
        networkQueue.add(request);
        return request;
    }

    public int getSequenceNumber() {
        return sequenceGenerator.incrementAndGet();
    }
}

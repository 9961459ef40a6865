package com.dalderel.PowerMatrix_Android.network;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request dispatch queue with a thread pool of dispatchers.
 *
 * Calling {@link #add(Request)} will enqueue the given Request for dispatch, resolving from the network on a worker
 * thread, and then delivering a parsed response on the main thread.
 */
@SuppressWarnings("rawtypes")
final class RequestQueue {
    /** Used for generating monotonically-increasing sequence numbers for requests. */
    private AtomicInteger sequenceGenerator = new AtomicInteger();

    /** Requests currently in flight, keyed by their sequence number. */
    private final HashMap<Integer, Request<?>> currentRequestsBySeqId = new HashMap<Integer, Request<?>>();

    /** The queue of requests that are actually going out to the network. */
    private final PriorityBlockingQueue<Request<?>> networkQueue = new PriorityBlockingQueue<Request<?>>();

    /** Number of network request dispatcher threads to start. */
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    /** The network interface for processing requests. */
    private final BasicNetwork network;

    /** Request delivery mechanism. */
    private final ResponseDelivery delivery;

    /** Network sending threads. */
    private NetworkDispatcher[] dispatchers;

    /** Creates the worker pool. The network won't start until {@link #start()} is called. */
    RequestQueue(BasicNetwork network, int threadPoolSize, ResponseDelivery delivery) {
        // No threads are created here; the array stays empty until start().
        this.network = network;
        this.dispatchers = new NetworkDispatcher[threadPoolSize];
        this.delivery = delivery;
    }

    /** Creates the worker pool. The network won't start until {@link #start()} is called. */
    RequestQueue(BasicNetwork network, int threadPoolSize) {
        // Responses and errors are posted through a Handler on the main looper.
        this(network, threadPoolSize, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
    }

    /** Creates the worker pool. The network won't start until {@link #start()} is called. */
    RequestQueue(BasicNetwork network) {
        this(network, DEFAULT_NETWORK_THREAD_POOL_SIZE);
    }

    /** Starts the dispatchers in this queue. */
    void start() {
        // Quits any previous dispatchers first, so a repeated start does not leave extra threads
        // taking from the same queue.
        stop(); // Make sure any currently running dispatchers are stopped.
        // Create network dispatchers (and corresponding threads) up to the pool size.
        for (int i = 0; i < dispatchers.length; i++) {
            // All dispatchers share one networkQueue, and whichever is free takes the next
            // request.
            NetworkDispatcher networkDispatcher = new NetworkDispatcher(networkQueue, network, delivery);
            dispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
    }

    /** Stops dispatchers. */
    void stop() {
        for (int i = 0; i < dispatchers.length; i++) {
            if (dispatchers[i] != null) {
                // quit() interrupts the thread, so a dispatcher blocked in take() returns at once.
                dispatchers[i].quit();
            }
        }
    }

    /**
     * A simple predicate or filter interface for Requests, for use by {@link RequestQueue#cancelAll(RequestFilter)}.
     */
    public interface RequestFilter {
        public boolean apply(Request<?> request);
    }

    /**
     * Cancels all requests in this queue for which the given filter applies.
     *
     * @param filter
     *            The filtering function to use
     */
    public void cancelAll(RequestFilter filter) {
        // Locked because add and finish modify the map from other threads.
        synchronized (currentRequestsBySeqId) {
            for (Request<?> request : currentRequestsBySeqId.values()) {
                if (filter.apply(request)) {
                    // Only sets the flag; a request already past its cancel check still runs.
                    request.cancel();
                }
            }
        }
    }

    /**
     * Cancels all requests in this queue with the given tag. Tag must be non-null and equality is by identity.
     */
    public void cancelAll(final Object tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        cancelAll(new RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Identity comparison, not equals.
                return request.getTag() == tag;
            }
        });
    }

    void finish(Request<?> request) {
        // Remove from the current requests set.
        if (request != null) {
            synchronized (currentRequestsBySeqId) {
                // Remove all the requests of this request seq
                Set<Integer> keySet = currentRequestsBySeqId.keySet();
                // Keys are collected first because removing while iterating the key set would
                // throw ConcurrentModificationException.
                ArrayList<Integer> toRemove = new ArrayList<Integer>();
                for (Integer seqId : keySet) {
                    // Request does not override equals, so this matches only the same instance.
                    if ((currentRequestsBySeqId.get(seqId)).equals(request)) {
                        toRemove.add(seqId);
                    }
                }
                for (Integer seqId : toRemove) {
                    currentRequestsBySeqId.remove(seqId);
                }
            }
        }
    }

  

    <T> Request<T> add(Request<T> request) {
        // Tag the request with a sequence number and add it to the set of requests in flight.
        Integer seqNumber = getSequenceNumber();
        // The id is set before queuing, because the priority queue compares sequence ids as soon
        // as the request is inserted.
        request.setSequenceId(seqNumber);

        synchronized (currentRequestsBySeqId) {
            // Registered before queuing, so a dispatcher that finishes the request quickly always
            // finds the entry to remove.
            currentRequestsBySeqId.put(seqNumber, request);
        }

        // Process requests in the order they are added.
        networkQueue.add(request);
        return request;
    }

    /** Gets a sequence number. */
    public int getSequenceNumber() {
        // Starts at 1 and increases by one per request across all threads.
        return sequenceGenerator.incrementAndGet();
    }
}

// Stand-in for Facebook's Sharer: the result type of a share.
package com.facebook.share;

/**
 * Something that shares content.
 */
public interface Sharer {

    /**
     * The outcome of a completed share.
     */
    final class Result {
    }
}

// Stand-in for Facebook's FacebookException.
package com.facebook;

/**
 * A failure reported by the Facebook service.
 */
public class FacebookException extends RuntimeException {
}

package com.dalderel.PowerMatrix_Android.network;

/**
 * Checked exception that doubles as the error passed to listeners. Only the constructors taking a
 * Response record a status code; without one the status code is 0.
 */
final class NetworkError extends Exception implements INetworkListeners.INetworkError {

	private final Response response;

	private long networkTimeMs;

	NetworkError() {
		response = null;
	}

	NetworkError(Response response) {
		this.response = response;
	}

	NetworkError(Throwable cause) {
		super(cause);
		response = null;
	}

	NetworkError(String message, Throwable cause) {
		super(message, cause);
		response = null;
	}

	NetworkError(String exceptionMessage, Response response) {
		super(exceptionMessage);
		this.response = response;
	}

	/* package */void setNetworkTimeMs(long networkTimeMs) {
		// Set by the dispatcher just before posting the error; otherwise it stays 0.
		this.networkTimeMs = networkTimeMs;
	}
	
	public long getNetworkTimeMs() {
		return networkTimeMs;
	}

	@Override
	public int getStatusCode() {
		return response != null ? response.getStatusCode() : 0;
	}
}

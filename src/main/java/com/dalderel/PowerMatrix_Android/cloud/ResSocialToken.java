/*
 * Reply type that adds no fields to the shared cloud response base.
 */
package com.dalderel.PowerMatrix_Android.cloud;

public class ResSocialToken extends BaseCloudResponse {
}

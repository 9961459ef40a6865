/*
 * Body of the opt-in call, with nothing beyond the base fields.
 */
package com.dalderel.PowerMatrix_Android.cloud;

public class ReqUserOptIn extends BaseCloudRequest {
}

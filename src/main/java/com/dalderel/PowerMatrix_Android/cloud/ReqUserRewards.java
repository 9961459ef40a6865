/*
 * Body of the user rewards call, with nothing beyond the base fields.
 */
package com.dalderel.PowerMatrix_Android.cloud;

final class ReqUserRewards extends BaseCloudRequest {
}

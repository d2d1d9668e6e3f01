// Stand-in for the umeng share SDK's QZoneShareContent: share content for QZone.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}

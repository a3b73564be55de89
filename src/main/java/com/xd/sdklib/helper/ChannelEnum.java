/*
 * Payment channel constants; WX is the only value.
 */
package com.xd.sdklib.helper;

public enum ChannelEnum {
    WX
}

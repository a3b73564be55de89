package com.xd.sdklib.helper;

public enum ChannelEnum {
    ALIPAY, WX
}

package com.xd.sdklib.helper;

//统计属性描述类，将所有的属性字段描述在该类中。
public class XDSensorsAnalyticsProperties {
/******************************* 事件属性字段 ******************************/

/* 事件 */

    public static String LT =  "XDSDK_LT";  			//登录注册
    public static String XT =  "XDSDK_XT";          	//新手引导
    public static String FT =  "XDSDK_FT";          	//忘记密码
    public static String TT =  "XDSDK_TT";          	//游客升级提示
    /**
     * XDPayActivity tracks PT with PT_01 when opened, PT_02 on channel choice and PT_03 on the
     * outcome, with PT_04 and PT_08 added to the latter two.
     */
    public static String PT =  "XDSDK_PT";          	//充值
    public static String UT =  "XDSDK_UT";          	//用户中心
    public static String ST =  "XDSDK_ST";          	//客服

/* 事件key(LT代表登录注册事件) */

    public static String LT_01 = "LT_01";				//登录方式-wechat/qq/xd/guest


/* 事件key(XT代表新手引导事件) */

    public static String XT_02 = "XT_02";				//新手引导-true / false


/* 事件key(FT代表忘记密码事件) */

    public static String FT_01 = "FT_01";				//忘记密码-点击


/* 事件key(TT代表游客升级提示事件) */

    public static String TT_01 = "TT_01";				//游客升级提示-弹出

    public static String TT_02 = "TT_02";				//游客升级提示-选择-now/later

    public static String TT_03 = "TT_03";				//微信 / QQ微生活-后台-忘记密码-true/false

    public static String TT_04 = "TT_04";				//游客升级提示-来源-security/service


/* 事件key(PT代表充值事件) */

    public static String PT_01 = "PT_01";				//充值-后台

    public static String PT_02 = "PT_02";				//充值-支付方式(支付宝、微信)-wechat/alipay

    public static String PT_03 = "PT_03";				//充值-支付结果-success/fail

    /**
     * Sent as amount/100 as a float, not the raw integer from the order.
     */
    public static String PT_04 = "PT_04";				//充值-支付金额

    /**
     * The value is "guest" or "official" depending on XDUser.isGuester().
     */
    public static String PT_08 = "PT_08";				//充值-区分用户(注册用户、游客)-guest/official


/* 事件key(UT代表用户中心事件) */

    public static String UT_01 = "UT_01";				//用户中心-打开

    public static String UT_02 = "UT_02";				//用户中心-操作-logout/upgrade/security/service

    public static String UT_06 = "UT_06";				//用户中心-区分用户(注册用户、游客)-guest/official


/* 事件key(ST代表客服事件) */

    public static String ST_01 = "ST_01";				//客服-入口-choose/my_issues/appeal_search


}

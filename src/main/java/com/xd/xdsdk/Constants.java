package com.xd.xdsdk;

/**
 * SDK results; each carries the code the game's side knows it by (XdSdk's table).
 */
public enum Constants {
    XD_ACTION_RET_INIT_SUCCESS(0),
    XD_ACTION_RET_INIT_FAIL(1),
    XD_ACTION_RET_LOGIN_SUCCESS(2),
    XD_ACTION_RET_LOGIN_TIMEOUT(3),
    XD_ACTION_RET_LOGIN_NO_NEED(4),
    XD_ACTION_RET_LOGIN_CANCEL(5),
    XD_ACTION_RET_LOGIN_FAIL(6),
    XD_ACTION_RET_LOGOUT_SUCCESS(7),
    XD_ACTION_RET_LOGOUT_FAIL(8),
    XD_ACTION_RET_PLATFORM_ENTER(9),
    XD_ACTION_RET_PLATFORM_BACK(10),
    XD_ACTION_RET_PAUSE_PAGE(11),
    XD_ACTION_RET_EXIT_PAGE(12),
    XD_ACTION_RET_ANTIADDICTIONQUERY(13),
    XD_ACTION_RET_REALNAMEREGISTER(14),
    XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS(15),
    XD_ACTION_RET_ACCOUNTSWITCH_FAIL(16),
    XD_PAYRESULT_SUCCESS(17),
    XD_PAYRESULT_FAIL(18),
    XD_PAYRESULT_CANCEL(19),
    XD_PAYRESULT_NETWORK_ERROR(20),
    XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE(21),
    XD_PLATFORM_ERROR_ORDER_SERIAL_SUBMITTED(22),
    XD_ACTION_RET_LOGIN_GUESTMODE(23),
    XD_ACTION_GUEST_BIND_SUCCESS(25),
    /** The real-name and phone steps were left undone. */
    XD_ACTION_REALNAME_FAIL(26);

    public final int code;

    Constants(int code) {
        this.code = code;
    }

    /** The result with this code, or null when no result has it. */
    public static Constants of(int code) {
        for (Constants c : values()) {
            if (c.code == code) return c;
        }
        return null;
    }
}

/*
 * Stand-in for the cocos2d-x Lua bridge (the Lua side is the host's): each call that would reach a Lua
 * function is printed as "lua <- fn ID [args]" and kept in CALLS, in order.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        return callLuaFunctionWithStrings(luaFunctionId, new String[] {value});
    }

    public static int callLuaFunctionWithStrings(int luaFunctionId, String[] values) {
        String call = "fn " + luaFunctionId + " " + Arrays.toString(values);
        CALLS.add(call);
        System.out.println("lua <- " + call);
        return 0;
    }
}

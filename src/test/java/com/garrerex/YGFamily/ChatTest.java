/*
 * Drives chat through the same static entry points Lua uses, AVOSAppActivity and ToLuaFunction,
 * against the in-process AVIMServer. Each test then checks the ordered Lua calls that
 * Cocos2dxLuaJavaBridge.CALLS records as "fn <id> [<args>]". Because callbacks are asynchronous,
 * host.settle runs after each step so results land before the next step or assertion.
 */
package com.garrerex.YGFamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMServer;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AVOSAppActivity;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat as the game's Lua side drives it; static state lives on between tests, so each uses its own ids. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Host host = new Host();
    /**
     * The same list object as CALLS, cleared in startGame after launch and init, so it holds only
     * the calls made during the test body.
     */
    private final List<String> lua = Cocos2dxLuaJavaBridge.CALLS;

    @Before
    public void startGame() throws Exception {
        host.start(AppActivity.class);
        ToLuaFunction.init("app", "key");
        lua.clear();
    }

    @Test
    public void openedClientTellsLuaAndItsConnectionEventsReachTheirFunctions() throws Exception {
        AVIMServer.addConversation("ann-square");
        // Of the three function ids set here, only 12 and then 11 show up in the expected calls
        // after the pause, resume and kick, each with one code.
        AVOSAppActivity.setClientEventHandler(11, 12, 0);
        AVOSAppActivity.createClientEventhandle();
        // open and joinSquare each call back the Lua function id they are given: here 1 with the
        // client id, then 2 with the conversation id.
        AVOSAppActivity.open("ann", 1);
        host.settle();
        AVOSAppActivity.joinSquare("ann-square", 2);
        host.settle();
        assertEquals("ann", ClientManager.getInstance().getClientId());

        AVIMServer.pauseConnection();
        AVIMServer.resumeConnection();
        AVIMServer.kick("ann", 4111);
        host.settle();
        AVOSAppActivity.existSquare(13);
        host.settle();
        assertEquals(Arrays.asList("fn 1 [ann]", "fn 2 [ann-square]", "fn 12 [30002]", "fn 11 [30001]"), lua);
        assertEquals(Arrays.asList("ann"), AVIMClient.getInstance("ann").getConversation("ann-square").getMembers());
    }

    @Test
    public void squareHistoryComesNewestFirstToAnotherClientUntilItQuits() throws Exception {
        SquareChat square = SquareChat.getInstance();
        AVIMServer.addConversation("square");
        AVIMServer.addConversation("hall");
        AVOSAppActivity.open("amy", 1);
        host.settle();
        AVOSAppActivity.joinSquare("square", 2);
        AVIMConversation amysHall = AVIMClient.getInstance("amy").getConversation("hall");
        amysHall.join(e -> amysHall.sendMessage(square.createAVIMTextMessage("in the hall"), e2 -> { }));
        host.settle();
        // These three sends report through their Java callback, which adds "sent", and not through
        // any Lua function id.
        for (String text : new String[] {"one", "two", "three"}) square.sendMessageToQuareChat(text, e -> lua.add("sent"));
        // With reserve function 8, ben receives amy's "hi ben" as a call of function 8. After it
        // is set to 0, amy's "quiet" reaches no Lua function.
        AVOSAppActivity.setReserveFunc(8);
        AVOSAppActivity.open("ben", 3);
        host.settle();
        AVOSAppActivity.joinSquare("square", 4);
        AVIMClient.getInstance("ben").getConversation("hall").join(e -> { });
        host.settle();
        AVIMConversation amysSquare = AVIMClient.getInstance("amy").getConversation("square");
        amysSquare.sendMessage(square.createAVIMTextMessage("hi ben"), e -> { });
        host.settle();
        square.sendMessageToQuareChat("hi amy", e -> lua.add("sent"));
        AVOSAppActivity.setReserveFunc(0);
        amysSquare.sendMessage(square.createAVIMTextMessage("quiet"), e -> { });
        host.settle();
        // Six texts went to the square. A history count of 2 returns only the newest two, newest
        // first: quiet, then hi amy. The hall fetch returns its single message.
        ToLuaFunction.setSquareChatHistoryMessageCount(2);
        ToLuaFunction.fetchMessage("square", 5);
        host.settle();
        ToLuaFunction.fetchMessage("hall", 6);
        host.settle();
        // Leaving the square calls function 7 with no arguments. The later square fetch for
        // function 9 makes no call, and ben's view of the square lists only amy.
        AVOSAppActivity.existSquare(7);
        host.settle();
        ToLuaFunction.fetchMessage("square", 9);
        host.settle();

        assertEquals(Arrays.asList("fn 1 [amy]", "fn 2 [square]", "sent", "sent", "sent", "fn 3 [ben]", "fn 4 [square]",
                "fn 8 [{\"from\":\"amy\",\"text\":\"hi ben\"}]", "sent",
                "fn 5 [{\"from\":\"amy\",\"text\":\"quiet\"}, {\"from\":\"ben\",\"text\":\"hi amy\"}]",
                "fn 6 [{\"from\":\"amy\",\"text\":\"in the hall\"}]", "fn 7 []"), lua);
        assertEquals(Arrays.asList("amy"), AVIMClient.getInstance("ben").getConversation("square").getMembers());
        // With no conversation id, getSquare throws IllegalArgumentException, which the catch
        // below expects.
        square.setConversationId(null);
        try {
            square.getSquare();
            throw new AssertionError("getSquare without a conversation id");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void singleMessagesShareTheTwoMembersConversation() throws Exception {
        // Two messages between the same pair share one conversation. Its query lists them newest
        // first, and single chat never calls a Lua function.
        SingleChat.getInstance().sendMessage("cat", "dan", "hello");
        host.settle();
        SingleChat.getInstance().sendMessage("cat", "dan", "again");
        host.settle();
        SingleChat.getInstance().getConversationList("dan");
        host.settle();

        // The no-argument overload returns the list that the earlier getConversationList("dan")
        // loaded.
        List<AVIMConversation> list = SingleChat.getInstance().getConversationList();
        assertEquals(1, list.size());
        assertEquals(new HashSet<>(Arrays.asList("cat", "dan")), new HashSet<>(list.get(0).getMembers()));
        final List<String> texts = new ArrayList<>();
        list.get(0).queryMessages(10, (messages, e) -> {
            for (AVIMMessage m : messages) texts.add(((AVIMTextMessage) m).getText());
        });
        host.settle();
        assertEquals(Arrays.asList("again", "hello"), texts);
        assertTrue(lua.isEmpty());
    }
}

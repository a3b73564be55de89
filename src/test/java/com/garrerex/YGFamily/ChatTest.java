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
    private final List<String> lua = Cocos2dxLuaJavaBridge.CALLS;

    @Before
    public void startGame() throws Exception {
        host.start(AppActivity.class);
        ToLuaFunction.init("app", "key");
        lua.clear();
    }

    @Test
    public void openedClientTellsLuaAndItsConnectionEventsReachTheirFunctions() throws Exception {
        AVOSAppActivity.setClientEventHandler(11, 12, 0);
        AVOSAppActivity.createClientEventhandle();
        AVOSAppActivity.open("ann", 1);
        host.settle();
        assertEquals("ann", ClientManager.getInstance().getClientId());

        AVIMServer.pauseConnection();
        AVIMServer.resumeConnection();
        AVIMServer.kick("ann", 4111);
        host.settle();
        assertEquals(Arrays.asList("fn 1 [ann]", "fn 12 [30002]", "fn 11 [30001]"), lua);
    }

    @Test
    public void squareHistoryComesNewestFirstToAnotherClientUntilItQuits() throws Exception {
        SquareChat square = SquareChat.getInstance();
        ToLuaFunction.fetchMessage("none", 9);
        AVIMServer.addConversation("square");
        AVOSAppActivity.open("amy", 1);
        host.settle();
        AVOSAppActivity.joinSquare("square", 2);
        host.settle();
        for (String text : new String[] {"one", "two", "three"}) square.sendMessageToQuareChat(text, e -> lua.add("sent"));
        AVOSAppActivity.open("ben", 3);
        host.settle();
        AVOSAppActivity.joinSquare("square", 4);
        host.settle();
        ToLuaFunction.setSquareChatHistoryMessageCount(2);
        ToLuaFunction.fetchMessage("square", 5);
        host.settle();
        AVOSAppActivity.existSquare(6);
        host.settle();
        ToLuaFunction.fetchMessage("square", 7);
        host.settle();

        assertEquals(Arrays.asList("fn 1 [amy]", "fn 2 [square]", "sent", "sent", "sent", "fn 3 [ben]", "fn 4 [square]",
                "fn 5 [{\"from\":\"amy\",\"text\":\"three\"}, {\"from\":\"amy\",\"text\":\"two\"}]", "fn 6 []"), lua);
        assertEquals(Arrays.asList("amy"), AVIMClient.getInstance("ben").getConversation("square").getMembers());
        square.setConversationId(null);
        try {
            square.getSquare();
            throw new AssertionError("getSquare without a conversation id");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void singleMessagesShareTheTwoMembersConversation() throws Exception {
        SingleChat.getInstance().sendMessage("cat", "dan", "hello");
        host.settle();
        SingleChat.getInstance().sendMessage("cat", "dan", "again");
        host.settle();
        SingleChat.getInstance().getConversationList("dan");
        host.settle();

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

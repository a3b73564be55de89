/*
 * Sends one-to-one text messages and loads a member's conversation list, all through asynchronous
 * LeanCloud callbacks. sendMessage opens a client for the sender and searches for a conversation
 * with both members and attr.conType "single". It reuses the first match or creates a conversation
 * with that tag. The conversation is stored in pConversation, and sendMessageCallBack sends the
 * text into it. getConversationList(memberId) fills pConversationList, which the no-argument
 * getter returns, or null before any successful load.
 */
package com.garrerex.YGFamily;

import android.util.Log;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SingleChat {
	private static SingleChat stSingleChat = null;
	/**
	 * The conversation found or created last; every send goes to it.
	 */
	protected AVIMConversation pConversation = null;
	/**
	 * Replaced only by a successful query in getConversationList(memberId).
	 */
	protected List<AVIMConversation> pConversationList;
	
	public static synchronized SingleChat getInstance() {
	    if (stSingleChat == null)
	    	stSingleChat = new SingleChat();
	    return stSingleChat;
	  }
	
	
	/**
	 * Sends to whichever conversation was stored last and does nothing when none is stored. The
	 * done callback logs whether the message went.
	 */
	public void sendMessageCallBack(final String content) {
		
		AVIMTextMessage message = createAVIMTextMessage(content);
		final AVIMConversation pvpConversation = pConversation;
		Log.d("333", "333");
		if (pvpConversation != null) {
			if (message != null) {
				Log.d("444", "4444");
				pvpConversation.sendMessage(message, new AVIMConversationCallback() {
			        
					@Override
			        public void done (AVIMException e) {
						Log.d("zzzz", "zzzz");
			        	Log.d(e == null ? "send message success" : "send message failed", content);
		          }
		        });
			}
		}
	}
	
	/**
	 * Returns right away; the message goes out later, from inside the query or create callbacks.
	 */
	public void sendMessage(String memberId, String targetmemberId, String content) {
		Log.d("111", "111");
		getConversation(memberId, targetmemberId, content);
		Log.d("222", "222");
	}
	
	public void getConversation(final String memberId, final String targetmemberId, final String content) {
		// Opens a client for memberId on every call, independent of ClientManager's client.
		AVIMClient client = AVIMClient.getInstance(memberId);
		client.open(new AVIMClientCallback() {
		      @Override
		      public void done(final AVIMClient pclient, AVIMException e) {
		        if (e == null) {
		          // 登录成功
		          // 首先查询之前该会话是否已经存在
		          AVIMConversationQuery query = pclient.getQuery();
		          query.withMembers(Arrays.asList(memberId, targetmemberId), true);
		          query.whereEqualTo("attr.conType", "single");
		          query.findInBackground(new AVIMConversationQueryCallback() {
		
		            @Override
		            public void done(List<AVIMConversation> convs, AVIMException e) {
		              // On a query error the stack trace is printed and nothing is sent, and the
		              // caller is never told.
		              if (filterException(e)) {
		                if (null != convs && convs.size() > 0) {
		                  // 如果该会话存在，也就是已经创建过会话了，不在新创建，直接聊天
		                  pConversation = convs.get(0);
		                  sendMessageCallBack(content);
		                } else {
		                  // 该会话不存在，创建新会话
		            	  HashMap<String, Object> map = new HashMap<String, Object>();
		            	  map.put("attr.conType", "single");
		                // The member list names only the target; the client opening it is the
		                // creator.
		                pclient.createConversation(
		                    Arrays.asList(targetmemberId), null, map, false,
		                    new AVIMConversationCreatedCallback() {
		
		                      @Override
		                      public void done(AVIMConversation avimConversation,
		                          AVIMException e) {
		                        // e is not checked here; sendMessageCallBack skips sending
		                        // whenever the stored conversation is null.
		                        pConversation = avimConversation;
		                        sendMessageCallBack(content);
		                      }
		                    });
		                }
		              }
		            }});
		        }
			}});
	}
	
	/**
	 * Always returns a new text message holding content.
	 */
	public AVIMTextMessage createAVIMTextMessage(String content) {
		      // content是文本消息的内容
			  AVIMTextMessage msg = new AVIMTextMessage();
		      msg.setText(content);
		      return msg;
		    }
	
	/**
	 * A failed open or query leaves the previous list in place.
	 */
	public void getConversationList(String memberId){
		 AVIMClient client= AVIMClient.getInstance(memberId);
		 client.open(new AVIMClientCallback() {
		     @Override
		     public void done(AVIMClient client, AVIMException e) {
		         //之后即可使用  client 进行聊天等操作
		    	 if(e == null){
		    	 // No condition is added, so the query is not narrowed by member or tag.
		    	 AVIMConversationQuery conversationQuery = client.getQuery();
		         conversationQuery.findInBackground(new AVIMConversationQueryCallback() {
		             @Override
		             public void done(List<AVIMConversation> convs, AVIMException e) {
		                 if (e == null) {
		                	 pConversationList = convs;
		                	 
		                     //获取对话成功，读取当前用户的对话列表
		                 }
		             }
		         });
		    	 }
		     }
		 });

	}
	
	/**
	 * Null until a getConversationList(memberId) query has succeeded.
	 */
	public List<AVIMConversation> getConversationList(){
		return pConversationList;
	}
	
	/**
	 * True when there was no error; otherwise it prints the stack trace and returns false.
	 */
	protected boolean filterException(Exception e) {
	    if (e != null) {
	      e.printStackTrace();
	      return false;
	    } else {
	      return true;
	    }
	  }
}

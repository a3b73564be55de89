/*
 * Manages one group "square" conversation, chosen by an id that callers set with
 * setConversationId, over the client that ClientManager opened. queryInSquare looks the id up and
 * joins the match. When nothing matches, it falls back to joinSquare, which joins whatever
 * getSquare stored. Once a conversation is stored, fetchMessage pulls the latest
 * messageHistoryCount messages and sendMessageToQuareChat sends text. quitSquareChat leaves and
 * forgets the square. Incoming text in the square reaches Lua through messageHandler, which
 * ClientManager.open registers globally. Success callbacks run only on success, except quit's,
 * which runs either way.
 */
package com.garrerex.YGFamily;

import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import java.util.List;

public class SquareChat {
	//广场 消息单例
	private static SquareChat sSquareChat = null;
	/**
	 * Must be set before getSquare or queryInSquare; a successful quit clears it.
	 */
	private String conversationId;
	/**
	 * Stored by getSquare or by a successful join in queryInSquare, and used by send, fetch and
	 * quit.
	 */
	private AVIMConversation squareConversation;
	/**
	 * Lua function id for incoming square messages; 0 means none.
	 */
	private int reserveMessageFunctionId;
	  //每次拉取的最大消息条数
	private int messageHistoryCount = 20;
	
	public static synchronized SquareChat getInstance() {
	    if (sSquareChat == null)
	      sSquareChat = new SquareChat();
	    return sSquareChat;
	  }
	
	public void setReserveMessageFunctionId(int luaFunctionid){
		reserveMessageFunctionId = luaFunctionid;
	}
	public int getReserveMessageFunctionId(){
		return reserveMessageFunctionId;
	}

	/**
	 * Hands each text message that another member sends to the joined square to Lua's receive
	 * function, in fetchMessage's form; an id of 0 means no call.
	 */
	final AVIMMessageHandler messageHandler = new AVIMMessageHandler() {
		@Override
		public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
			// The checks drop messages for other clients and other conversations. After a quit,
			// conversationId is null, so equals returns false and nothing is forwarded.
			if (reserveMessageFunctionId != 0 && client == ClientManager.getInstance().getClient()
					&& conversation.getConversationId().equals(conversationId) && message instanceof AVIMTextMessage) {
				ToLuaFunction.callLua(reserveMessageFunctionId, ToLuaFunction.toJson((AVIMTextMessage) message));
			}
		}
	};
	
	
	/**
	 * Throws when the id is null or empty, and leaves squareConversation unchanged when
	 * ClientManager has no client yet.
	 */
	public void getSquare(){
		if (TextUtils.isEmpty(conversationId)){
			 throw new IllegalArgumentException("conversationId can not be null");
		}
		  AVIMClient client = ClientManager.getInstance().getClient();
		  if(client != null){
			  this.squareConversation = client.getConversation(conversationId);
		  }
		 
	}
	
	public void joinSquare(final AVIMConversationCallback successcallback){
		  Log.d("4444444", "44444444");
		  // squareConversation must already be stored, by getSquare or an earlier join, or this
		  // throws NullPointerException.
		  this.squareConversation.join(new AVIMConversationCallback() {

              @Override
              public void done(AVIMException e) {
                  // join操作的回调，e 在 join 失败时返回 join 失败的原因

                  if (filterException(e)) {
                	  Log.d("joinSquare", "joinsuccess");
                      // 加入对话成功
                	  successcallback.done(e);
                      
                  }
              }
          });
	}
	
	protected boolean filterException(Exception e) {
	    if (e != null) {
	      e.printStackTrace();
	      return false;
	    } else {
	      return true;
	    }
	  }
	
	//按会话 id 查询广场聊天并加入
	public void queryInSquare(final AVIMConversationCallback successcallback){
		// ClientManager.open must have run, otherwise getQuery is called on null.
		AVIMClient client = ClientManager.getInstance().getClient();
		AVIMConversationQuery conversationQuery = client.getQuery();
		// Matches conversations whose objectId equals the stored id.
		conversationQuery.whereEqualTo("objectId", conversationId);
		// 你可以在这里添加更多的查询条件来获得你想要的 AVIMConversation
		
		Log.d("111111111", "1111111");
		// 请注意，在你调用了 conversationQuery.whereEqualTo 这样的方法去指定查询条件以后，必须调用 findInBackground 的方法来获取查询结果。
		conversationQuery.findInBackground(new AVIMConversationQueryCallback() {
		  @Override
		  public void done(List<AVIMConversation> convs, AVIMException e) {
			Log.d("55555", "55555555");  
		    if (filterException(e)) {
		      if (null != convs && convs.size() > 0) {
		    	  Log.d("2222222", "2222222");  
		    	  // The first match is joined, and it is stored only once the join succeeds.
		    	  final AVIMConversation c_conv = convs.get(0);
		    	  c_conv.join(new AVIMConversationCallback() {

		              @Override
		              public void done(AVIMException e) {
		                  // join操作的回调，e 在 join 失败时返回 join 失败的原因

		                  if (filterException(e)) {
		                	  squareConversation = c_conv;
		                      // 加入对话成功
		                	  successcallback.done(e);
		                      
		                  }
		              }
		          });
		      } else {
		    	Log.d("3333333", "333333");  
		        // With no match, joinSquare joins the stored squareConversation, which is null
		        // unless getSquare ran first.
		        joinSquare(successcallback);
		      }
		    }
		  }
		});
	}
	
	//拉取更多消息
	public void fetchMessage(AVIMMessagesQueryCallback fetchSuccessCallBack){
		  // Without a stored square this does nothing, and the callback never runs.
		  if (null != this.squareConversation) {
		    // Asks for the latest messageHistoryCount messages, 20 unless changed, and delivers
		    // them to the callback.
		    this.squareConversation.queryMessages(messageHistoryCount, fetchSuccessCallBack);
		  }
	}

	//按会话 id 拉取更多消息
	public void fetchMessage(String conversationId, AVIMMessagesQueryCallback fetchSuccessCallBack){
		  AVIMClient client = ClientManager.getInstance().getClient();
		  if (null != client) {
		    // Uses the given id and leaves the stored square untouched; without a client nothing
		    // happens.
		    client.getConversation(conversationId).queryMessages(messageHistoryCount, fetchSuccessCallBack);
		  }
	}
	
	//退出广场聊天
	public void quitSquareChat(final AVIMConversationCallback quitsuccessCallBack){
		// With no stored square, nothing is sent and the callback is not called.
		if(null != this.squareConversation){
			this.squareConversation.quit(new AVIMConversationCallback() {
			    @Override
			    public void done(AVIMException e) {
			        // A failed quit leaves the square joined, and kept for another try.
			        if (e == null) {
			            Log.d("quitsuccess", "quit success");
			            conversationId = null;
			            squareConversation = null;
			        }
			        // The callback receives e whether the quit succeeded or failed.
			        quitsuccessCallBack.done(e);
			    }
			});
		}
	}
	
	public void setConversationId(String conId){
		this.conversationId = conId;
	}
	
	/**
	 * No range check; the value goes to queryMessages as is.
	 */
	public void setHistoryMessageCount(int count){
		this.messageHistoryCount = count;
	}
	
	//发送消息到广场聊天
	public void sendMessageToQuareChat(final String content, final AVIMConversationCallback sendSuccessCallBack){
		// Nothing is sent and the callback is not called until a square is stored.
		if(null != squareConversation){
			  AVIMTextMessage message = createAVIMTextMessage(content);
			    if (null != message) {
			    	squareConversation.sendMessage(message, new AVIMConversationCallback() {
				        
						@Override
				        public void done (AVIMException e) {
				        	
				            // The callback runs only after a successful send; errors only print a
				            // stack trace.
				            if (filterException(e)) {
				            	sendSuccessCallBack.done(e);
				            }
				          }
				        });
			    }
		  }

	}
	
	public AVIMTextMessage createAVIMTextMessage(String content) {
	      // content是文本消息的内容
		  AVIMTextMessage msg = new AVIMTextMessage();
	      msg.setText(content);
	      return msg;
	    }
}

/*
 * Keeps one WebSocket to the push server for the signed-in user and posts each text frame as a
 * PushMessage on the default EventBus. connect builds the URL from the session sid and the device
 * name; onOpen starts a heartbeat thread, and onClose or onError schedule another connect five
 * seconds later. The socket field and the connected flag are the shared state: connect does
 * nothing while socket is non-null, and the heartbeat loop ends once connected turns false.
 */
package app.browser.menu;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.TextUtil;
import com.jalriro.tincat.TincatApplication;

import java.net.URI;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import app.net.ApiClient;
import app.net.AuthManager;

//推送服务
public class PushClient {
    private static final String tag = "PushClient";
    /**
     * Eagerly created singleton; AppBootstrap connects it after login and disconnects it when the
     * order list returns.
     */
    private static  PushClient instance = new PushClient();
    public static PushClient getInstance(){
        return instance;
    }

    /**
     * Volatile because socket callbacks write it while the heartbeat thread polls it.
     */
    private volatile boolean connected;
    private WebSocketClient socket;

    //延迟重连
    private synchronized void scheduleReconnect(Context context){
        // The lock covers only starting the thread; after 5000 ms it calls connect, which applies
        // its own early-return checks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    connect(context);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public synchronized void connect(Context context){
        UserInfo userInfo = AuthManager.getUserInfo();
        if(userInfo == null){
            return ;
        }
        // Together with the user and sub-process checks, repeated calls while a socket exists open
        // no second socket, and only the main process connects.
        if(socket != null) return ;
        //进程为子进程，则不运行
        if(TincatApplication.getInstance(context).isSubProcess()){
            return ;
        }
        Log.d(tag, "推送服务开始连接");
        // The sid and the URL-encoded device name (upper-cased manufacturer plus model) replace
        // the two placeholders.
        String url = ApiClient.SOCKET_URL.replace("${sid}", userInfo.sid)
                .replace("${deviceName}", TextUtil.urlEncode(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL));
        socket = new WebSocketClient(URI.create(url)){

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                connected = true;
                //开启心跳线程
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(tag, "推送服务心跳线程运行");
                        // The counter sends "1" once it reaches 29 and resets to 1; with a
                        // one-second sleep per pass, a heartbeat goes out about every 28 seconds,
                        // and a false connected flag is noticed within a second.
                        int i = 1;
                        while(connected){
                            if(i >= 29){
                                try {
                                    if(socket != null && socket.isOpen()) {
                                        socket.send("1");
                                        Log.d(tag, "推送服务发送心跳");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                i = 1;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            i ++;
                        } // while
                        Log.d(tag, "推送服务心跳线程死亡");
                    }
                }).start();
                Log.d(tag, "推送服务开始运行");
            }

            @Override
            public void onMessage(String message) {
                Log.d(tag, "推送服务收到消息:" + message);
                PushMessage pushMessage = new PushMessage();
                pushMessage.body = message;
                EventBus.getDefault().post(pushMessage);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Clearing socket lets the scheduled connect get past its null check.
                socket = null;
                connected = false;
                Log.d(tag, "推送服务停止: code=" + code + ", reason=" + reason);
                PushClient.this.scheduleReconnect(context);
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                Log.d(tag, "推送服务链接异常");
                // disconnect only closes the socket, so the reconnect is scheduled separately
                // here.
                PushClient.this.disconnect(context);
                PushClient.this.scheduleReconnect(context);
            }

        };
        socket.connect();
    }

    public synchronized void disconnect(Context context) {
        if(socket != null){
            socket.close();
            Log.d(tag, "推送服务socket关闭");
        }

    }



    public static class PushMessage{
        public String body;
    }

}

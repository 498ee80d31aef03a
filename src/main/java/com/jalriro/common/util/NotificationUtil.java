/*
 * Removes the app's notification channels except for a given set of ids.
 */
package com.jalriro.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

public class NotificationUtil {

    /**
     * exclude 遗留的通知渠道
     *
     */
    public static void deleteChannelsExcept(Context context, String[] remainingChannelIds){
        NotificationManager notificationManager=
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        // Every channel whose id is not in remainingChannelIds is deleted, so an empty array
        // removes them all; the array must not be null. A deletion that throws is printed, and the
        // loop goes on with the next channel.
        for(NotificationChannel channel : channels) {
            String channelId = channel.getId();
            boolean remaining=false;
            for (String remainingChannelId: remainingChannelIds){
                if(channelId.equals(remainingChannelId)) {
                    remaining=true;
                }
            }

            if(!remaining) {
                try {
                    notificationManager.deleteNotificationChannel(channelId);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Turns push payload maps into system notifications. Remote messages enter through handleMessage,
 * which first reports a finished order to ClientInfoProvider, and local texts enter through
 * showLocalMessage; both then go through dispatch. Client news that carries a picture is loaded as
 * a bitmap by Glide and shown in big-picture style, falling back to the text form if loading
 * fails, while every other payload is shown as a big-text notification. Each show step is posted
 * to the main looper. It picks title, body, channel and tap intent from the payload type, posts
 * under a type-based id, then vibrates.
 */
package ru.zenrenix.taxophone.push.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

public class NotificationDisplay {

    /**
     * Returns null when the payload has no body for its type, and showNotification then posts
     * nothing.
     */
    private Notification buildNotification(Context context, Map<String, String> data) {
        Notification notification = null;
        String body = getBody(data);

        if (body != null) {
            // On Android O and later the sound comes from the notification channel, while older
            // versions set it on the builder itself.
            NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new NotificationCompat.Builder(context, createChannel(context, data))
                    : new NotificationCompat.Builder(context).setSound(getSoundUri(context));

            // The launcher bitmap becomes the large icon, and a null drawable leaves the large
            // icon unset.
            BitmapDrawable launcherDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            Bitmap largeIcon = launcherDrawable != null ? launcherDrawable.getBitmap() : null;

            builder.setLargeIcon(largeIcon)
                    .setContentTitle(getTitle(context, data))
                    .setContentText(body);

            // Big-text style lets a long body expand beyond a single line.
            NotificationCompat.BigTextStyle longStyle = new NotificationCompat.BigTextStyle();
            longStyle.bigText(body);
            builder.setStyle(longStyle);

            builder.setContentIntent(createContentIntent(context, data))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_notification_small);
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher);
            }

            notification = builder.build();
        }

        return notification;
    }

    /**
     * In this image variant the title comes from "header", no content text is set, and the loaded
     * bitmap fills the expanded view. A null body still suppresses the notification.
     */
    private Notification buildNotificationWithImage(Context context, Map<String, String> data, Bitmap bitmap) {
        Notification notification = null;
        String body = getBody(data);

        if (body != null) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, createChannel(context, data));
            } else {
                builder = new NotificationCompat.Builder(context).setSound(getSoundUri(context));
            }

            BitmapDrawable launcherDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            Bitmap largeIcon = launcherDrawable != null ? launcherDrawable.getBitmap() : null;

            builder.setLargeIcon(largeIcon).setContentTitle(data.get("header"));

            NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
            notificationStyle.bigPicture(bitmap);
            builder.setStyle(notificationStyle);

            builder.setContentIntent(createContentIntent(context, data))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_notification_small);
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher);
            }

            notification = builder.build();
        }

        return notification;
    }

    /**
     * Loads the picture at screen width by the news item image height, with disk caching. On
     * success the bitmap goes to postWithBitmap; on failure the text notification is posted
     * instead.
     */
    private void loadPictureAndShow(Map<String, String> data) {
        String pictureUrl = data.get("picture_url");

        int pictureWidth = ScreenUtils.getScreenWidth();
        int pictureHeight = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.news_item_image_height);

        // dispatch only routes here when picture_url is non-empty, so on that path this check
        // never drops a notification.
        if (!TextUtils.isEmpty(pictureUrl)) {
            Glide.with(TaxophoneApplication.instance())
                    .asBitmap()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .load(pictureUrl)
                    .override(pictureWidth, pictureHeight)
                    .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            postWithBitmap(resource, data);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            Context context = TaxophoneApplication.instance();
                            new Handler(context.getMainLooper()).post(() -> showNotification(context, data));
                        }

                        // The target keeps no reference to the bitmap, so clearing it needs no
                        // work.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
        }
    }

    /**
     * Issues ids for notifications without a fixed slot. The counter starts at 4, so the first id
     * is 5, keeping these ids clear of the fixed ids 0 to 3. AtomicInteger keeps the ids distinct
     * across threads.
     */
    private static class RequestCodeCounter {
        private static final AtomicInteger counter = new AtomicInteger(4);
        private static int nextId() {
            return counter.incrementAndGet();
        }
    }

    /**
     * A fixed id makes a newer push of the same type replace the one already shown, so a second
     * orderState push overwrites slot 0. Other types get a fresh counter id each time, so their
     * notifications stack.
     */
    private static int getNotificationId(Map<String, String> data) {
        String type = data.get("type");

        if (type != null) {
            switch (type) {
                case "networkState":
                    return 1;
                case "chat_message":
                    return 2;
                case "client_order_message":
                    return 3;
                case "orderState":
                    return 0;
                default:
                    return RequestCodeCounter.nextId();
            }
        }

        return RequestCodeCounter.nextId();
    }

    /**
     * Which key holds the text depends on type: client_order_message uses "body", client_news uses
     * "header", and chat and all other types use "msg". A missing key yields null, and then no
     * notification is shown.
     */
    private String getBody(Map<String, String> data) {
        String body;


        if (isClientOrderMessage(data)) {
            body = data.get("body");
        } else if (isChatMessage(data)) {
            body = data.get("msg");
        } else if (isClientNews(data)) {
            body = data.get("header");
        } else {
            body = data.get("msg");
        }

        return body;
    }

    /**
     * Called only on Android O and later, where channels exist. It maps the type to one of three
     * channel ids, with orders as the fallback for null or unknown types, registers the channel
     * with the push sound, and returns the id for the builder.
     */
    private String createChannel(Context context, Map<String, String> data) {
        String id = "ORDER_CHANNEL_ID";
        String name;
        String description;

        String type = data.get("type");

        if (type != null) {
            switch (type) {
                case "chat_message":
                    id = "CHAT_CHANNEL_ID";
                    name = context.getString(R.string.push_provider_channel_name_chat);
                    description = context.getString(R.string.push_provider_channel_desc_chat);
                    break;
                case "referralCode":
                case "client_news":
                    id = "NEWS_CHANNEL_ID";
                    name = context.getString(R.string.push_provider_channel_name_news);
                    description = context.getString(R.string.push_provider_channel_desc_news);
                    break;
                case "needAuth":
                case "orderState":
                case "networkState":
                default:
                    name = context.getString(R.string.push_provider_channel_name_orders);
                    description = context.getString(R.string.push_provider_channel_desc_orders);
                    break;
            }
        } else {
            name = context.getString(R.string.push_provider_channel_name_orders);
            description = context.getString(R.string.push_provider_channel_desc_orders);
        }

        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // The sound is set here because on O and later the channel, not the builder, decides it.
        channel.setSound(getSoundUri(context), audioAttributes);

        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        return id;
    }

    /**
     * Tapping opens PushActivity, which receives a HashMap copy of the whole payload under the
     * push_extra key.
     */
    private PendingIntent createContentIntent(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, PushActivity.class);
        intent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(data));

        // News pushes get a time-based request code so each keeps its own PendingIntent. Other
        // types use their notification id as the code, so with FLAG_CANCEL_CURRENT a newer
        // notification only cancels the intent of the one of the same type it replaces.
        int requestCode = "client_news".equals(data.get("type")) ?
                generateRequestCode() : getNotificationId(data);

        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Uses a raw resource named push_sound in the app package, as an android.resource URI built
     * from its package, type and entry names. getIdentifier returns 0 when no such resource
     * exists, and the system default notification sound is used instead.
     */
    @SuppressLint("DiscouragedApi")
    private android.net.Uri getSoundUri(Context context) {
        Resources resources = context.getResources();

        int soundResourceId = resources.getIdentifier("push_sound", "raw", context.getPackageName());

        Uri soundUri;
        if (soundResourceId != 0) {
            soundUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(resources.getResourcePackageName(soundResourceId))
                    .appendPath(resources.getResourceTypeName(soundResourceId))
                    .appendPath(resources.getResourceEntryName(soundResourceId))
                    .build();
        } else {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        return soundUri;
    }

    /**
     * Order messages take "msg" as the title, with the app name as fallback. News takes "msg" as
     * is, which may be null. Chat gets a fixed chat title, and every other type gets the app name.
     */
    private String getTitle(Context context, Map<String, String> data) {
        String title;

        if (isClientOrderMessage(data)) {
            title = data.get("msg");

            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.app_name);
            }
        } else if (isClientNews(data)) {
            title = data.get("msg");
        } else if (isChatMessage(data)) {
            title = context.getString(R.string.chat_msg_push_title);
        } else {
            title = context.getString(R.string.app_name);
        }

        return title;
    }

    /**
     * Keeps the low 28 bits of the current time in milliseconds, giving a non-negative int from 0
     * to 268435455 that changes every millisecond.
     */
    private static int generateRequestCode() {
        return (int) (System.currentTimeMillis() & 0xfffffff);
    }

    private boolean isChatMessage(Map<String, String> data){
        return TextUtils.equals(data.get("type"), "chat_message");
    }

    private boolean isClientOrderMessage(Map<String, String> data){
        return TextUtils.equals(data.get("type"), "client_order_message");
    }

    private boolean isActionMessage(@Nullable Map<String, String> data) {
        if (data == null) {
            return false;
        }

        // Only the exact string "true" counts; a missing key or any other value gives false.
        String isAction = data.get("is_action");
        return isAction != null && isAction.equals("true");
    }

    private boolean isClientNews(Map<String, String> data){
        return TextUtils.equals(data.get("type"), "client_news");
    }

    /**
     * Posts the notification and vibrates for one second, but only when a notification was built
     * and the notification service is available.
     */
    private void showNotification(Context context, Map data) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification(context, data);

        if (notification != null && notificationManager != null) {
            notificationManager.notify(getNotificationId(data), notification);

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(1000);
            }
        }
    }

    private void showNotificationWithImage(Context context, Map data, Bitmap bitmap) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotificationWithImage(context, data, bitmap);
        // The action flag is set before the null checks, so it is updated even when nothing is
        // shown.
        NewsRepository.getInstance().setActionNews(isActionMessage(data));

        if (notification != null && notificationManager != null) {
            notificationManager.notify(getNotificationId(data), notification);

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(1000);
            }
        }
    }

    private void dispatch(Map<String, String> data) {
        // Only client news with a non-empty picture_url takes the Glide route; every other payload
        // is posted straight to the main looper.
        if (PushManager.getInstance().isClientNewsWithPicture(data)) {
            loadPictureAndShow(data);
        } else {
            Context context = TaxophoneApplication.instance();
            new Handler(context.getMainLooper()).post(() -> showNotification(context, data));
        }
    }

    private void postWithBitmap(Bitmap bitmap, Map<String, String> data) {
        Context context = TaxophoneApplication.instance();
        new Handler(context.getMainLooper()).post(() -> showNotificationWithImage(context, data, bitmap));
    }

    /**
     * Reports the end of an order whenever an orderState push says "finished", whether or not a
     * notification is shown afterwards.
     */
    private void handleFinishedOrder(Map<String, String> data) {
        String type = data.get("type");
        String state = data.get("state");

        if ("orderState".equals(type) && "finished".equals(state)) {
            ClientInfoProvider.getInstance().onOrderFinished();
        }
    }

    void cancelAll() {
        NotificationManager notificationManager =
                (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    void handleMessage(RemoteMessage message) {
        // The finished-order check runs synchronously in this call, while display happens later on
        // the main looper or after the picture loads.
        handleFinishedOrder(message.getData());
        dispatch(message.getData());
    }

    void showLocalMessage(@NonNull String messageType, @NonNull String text) {
        // Only "type" and "msg" are set, so a local message shows only for types whose body is
        // read from "msg". The client_order_message and client_news types find no body and show
        // nothing, and no finished-order check runs on this path.
        Map<String, String> data = new HashMap<>();
        data.put("type", messageType);
        data.put("msg", text);
        dispatch(data);
    }
}

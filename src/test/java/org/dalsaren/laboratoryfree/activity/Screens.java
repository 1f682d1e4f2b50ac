/*
 * Shared setup and lookups for the Robolectric screen tests. prepare() comes first: it attaches
 * the loopback backend and registers binders, so that bindService calls from activities reach real
 * LoadAdService and LaboratoryService instances. login() and freeMember() then store a member the
 * way the splash does: saved login info, VIP times, the app's LoginInfo and sorted server lists.
 * The main looper only runs when told to, so click, idle, idleFor and frames advance it
 * explicitly. toast() and dialogText() flatten the latest shadowed toast or dialog into plain
 * text.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.backend.BackendServer;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.service.LaboratoryService;
import org.dalsaren.laboratoryfree.service.LoadAdService;
import org.dalsaren.laboratoryfree.service2.ServiceBinder;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.DateUtil;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the screens' tests share: the host set up as the app runs, a logged-in member, lookups. */
public final class Screens {

    /**
     * Durations in milliseconds, used for the VIP and server times built in login().
     */
    public static final long HOUR = 3600000L;
    public static final long DAY = 24 * HOUR;

    /** Two free lines (Auto sorts first and has no cipher of its own), a VIP line and a shut one. */
    private static final String SERVERS = "\"freeServerInfos\":["
            + "{\"countryName\":\"Japan\",\"country\":2,\"type\":1,\"host\":\"127.0.0.1\",\"minPort\":3000,"
            + "\"maxPort\":3003,\"encrypt\":\"aes-256-cfb\",\"password\":\"pw1\",\"effect\":true,\"sort\":2,\"groupId\":\"g2\"},"
            + "{\"countryName\":\"Auto\",\"country\":0,\"type\":1,\"host\":\"127.0.0.1\",\"effect\":true,\"sort\":1,\"groupId\":\"g1\"}],"
            + "\"vipServerInfos\":["
            + "{\"countryName\":\"Korea\",\"country\":6,\"type\":0,\"host\":\"127.0.0.2\",\"minPort\":4000,\"maxPort\":4000,"
            + "\"encrypt\":\"aes-128-gcm\",\"password\":\"pw2\",\"effect\":true,\"sort\":1},"
            + "{\"countryName\":\"Germany\",\"country\":7,\"type\":0,\"host\":\"127.0.0.3\",\"effect\":false,\"sort\":2}]";

    /** Interstitials the ad service has loaded since prepare(): it loads one more after each close. */
    public static int adLoads;

    /** Points the app at the loopback backend and binds the services as the system would. */
    public static void prepare() {
        BackendServer.get().attach();
        bindServices();
    }

    /** Lets bindService reach the real LoadAdService and LaboratoryService. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // The binder is cast to ServiceBinder so a listener can count loads. adLoads is reset
        // first, so counting restarts at zero on every prepare().
        ServiceBinder ads = (ServiceBinder) Robolectric.setupService(LoadAdService.class).onBind(new Intent());
        adLoads = 0;
        ads.registerListener(() -> adLoads++);
        bindTo(app, LoadAdService.class, ads);
        // Both services are created here, and their binders are handed to the shadow application.
        // The app's later bindService for the matching intent then receives them.
        bindTo(app, LaboratoryService.class, Robolectric.setupService(LaboratoryService.class).onBind(new Intent()));
        idle();
    }

    private static void bindTo(Application app, Class<?> service, IBinder binder) {
        // The match is made on Intent(app, service), so the app must bind using an explicit intent
        // for that service class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Stores a login as the splash does: login info, sorted server lists, VIP and server times. */
    public static LoginInfo login(int vipType, long vipEnd, long serverTime, boolean adViewCtr, String email) {
        // Builds the JSON by hand: userId u-42, 17 coins, VIP starting 30 days before serverTime
        // and ending at vipEnd. email is inserted without escaping, so it must not contain a
        // double quote.
        String json = "{\"memberInfo\":{\"userId\":\"u-42\",\"vipType\":" + vipType + ",\"leafCoin\":17,"
                + "\"email\":\"" + email + "\",\"vipStartTime\":\"" + DateUtil.formatIsoTime(serverTime - 30 * DAY)
                + "\",\"vipEndTime\":\"" + DateUtil.formatIsoTime(vipEnd) + "\"}," + SERVERS
                + ",\"serverTime\":\"" + DateUtil.formatIsoTime(serverTime) + "\",\"adViewCtr\":" + adViewCtr + "}";
        LoginInfo info = JsonUtil.parseObject(json, LoginInfo.class);
        // Stores the raw JSON under the same userId, then the VIP times, then the app's LoginInfo.
        // Finally the parsed server lists are sorted in place.
        AppUtil.saveLoginInfo(RuntimeEnvironment.getApplication(), "u-42", json);
        AppUtil.saveVipInfo(info.getMemberInfo().getVipStartTime(), info.getMemberInfo().getVipEndTime(),
                info.getServerTime(), vipType);
        LaboratoryApp.getInstance().setLoginInfo(info);
        AppUtil.sortProxyServers(info.getFreeServerInfos(), info.getVipServerInfos());
        return info;
    }

    public static LoginInfo freeMember(boolean adViewCtr) {
        long now = System.currentTimeMillis();
        // A free member: type 0, VIP ended one day ago, server time now, no email.
        return login(0, now - DAY, now, adViewCtr, "");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the given time pass frame by frame, drawing the window each frame as the display does:
     * scroll-driven motion such as a drawer's slide only moves while it is drawn.
     */
    public static void frames(Activity activity, long millis) {
        View window = activity.getWindow().getDecorView();
        // The bitmap is at least 1x1, because createBitmap rejects zero sizes and the window may
        // not have been laid out yet.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()),
                Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        // Steps of 16 ms, roughly 60 frames per second. For example, 100 ms gives 7 frames, at t =
        // 0, 16, 32, 48, 64, 80 and 96.
        for (long t = 0; t < millis; t += 16) {
            idleFor(16);
            window.draw(canvas);
        }
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The component of the next screen the activity started, or null. */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, or when the intent named no component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** Text of the last toast, whether the app's own toast view or a plain one. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with a custom view has the text of all its TextViews gathered and trimmed. A
        // plain toast falls back to the shadow's stored text.
        return toast.getView() != null ? allText(toast.getView()).trim() : ShadowToast.getTextOfLatestToast();
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string instead of null when there is no dialog or it is hidden, so
        // callers can call contains() directly.
        return dialog == null || !dialog.isShowing() ? "" : allText(dialog.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first and writes each TextView's text followed by a newline. Buttons
     * are TextViews, so their labels are included too.
     */
    public static String allText(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}

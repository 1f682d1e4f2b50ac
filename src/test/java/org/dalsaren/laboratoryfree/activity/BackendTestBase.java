/*
 * Base for tests that talk to BackendServer over HTTP. Before each test it attaches the shared
 * server, takes this device's id and its member record, and lets services bind. After each test it
 * resets the switches that tests may flip. Subclasses drive the app through login, start and row,
 * and wait for asynchronous work with await and settle, which pump the main looper until a
 * condition holds. The server is one shared instance, so any state a test changes is seen by the
 * tests after it unless releaseBackend resets it.
 */
package org.dalsaren.laboratoryfree.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.backend.BackendServer;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.request.HttpClientManager;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The backend jobs' tests: the app pointed at the loopback backend stand-in, with this device's member. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

    /**
     * The one instance from BackendServer.get(); attach is called on it again in every setup.
     */
    protected BackendServer server;
    /**
     * The server-side record for device. Tests set its fields to steer the server's answers and
     * read them back to check what the app sent.
     */
    protected BackendServer.Member member;
    /**
     * The id AppUtil derives for the app instance; login sends it as the deviceId parameter.
     */
    protected String device;

    @Before
    public void attachBackend() {
        // Attach first: member is looked up on the attached server by the device id taken next.
        server = BackendServer.get().attach();
        device = AppUtil.getDeviceId(LaboratoryApp.getInstance());
        member = server.member(device);
    }

    /** Lets bindService reach the app's services, as the system would. */
    @Before
    public void bindServices() {
        Screens.bindServices();
    }

    /** The backend is shared with the tests that follow, in whatever order they run: leave it up. */
    @After
    public void releaseBackend() {
        // Puts the outage, host-list and bulletin switches back to a reachable backend with a host
        // list and no bulletin, which is what the next test expects.
        server.down = false;
        server.withoutHostList = false;
        server.bulletin = null;
    }

    /** Runs main-looper work until done holds, for at most about 12 s of real time. */
    protected static void await(BooleanSupplier done) {
        // 600 rounds of 20 ms sleep make the 12 s. Between checks the looper is pumped and the
        // sleep gives OkHttp's threads time to finish.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Screens.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed, so a cancelled wait
                // never passes as done.
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so one that became true in the last
        // round passes. On failure the message carries the latest toast and dialog text, which
        // shows what the app reported instead.
        assertTrue("toast " + Screens.toast() + ", dialog " + Screens.dialogText(), done.getAsBoolean());
    }

    /** Runs main-looper work until no request is under way any more. */
    protected static void settle() {
        // A client is built from the shared builder only to reach its Dispatcher. OkHttp clients
        // built from one builder share that object, so the count covers calls on clients made from
        // HttpClientManager's builder.
        Dispatcher dispatcher = HttpClientManager.getInstance().getClientBuilder().build().dispatcher();
        await(() -> dispatcher.runningCallsCount() == 0);
        // The count drops when a call ends, so one more idle runs what the finished calls posted
        // to the main looper.
        Screens.idle();
    }

    /** Logs this device in at the backend and keeps the answer as the splash does. */
    protected LoginInfo login() {
        // A one-element array lets the anonymous callback hand its result out; await polls it
        // until onSuccess fills it.
        final LoginInfo[] info = new LoginInfo[1];
        HttpRequest.forUrl(ServerConfig.loginUrl).addParam("deviceId", device).execute(new RequestCallback<LoginInfo>() {
            // A failure leaves info[0] null, so await fails with the toast and dialog text instead
            // of returning null.
            @Override
            public void onFailure() {
            }

            @Override
            public LoginInfo runInBackground(String content) {
                // The raw answer is stored for member.userId before it is parsed; the parsed
                // object is what onSuccess receives.
                AppUtil.saveLoginInfo(LaboratoryApp.getInstance(), member.userId, content);
                return JsonUtil.parseObject(content, LoginInfo.class);
            }

            @Override
            public void onSuccess(LoginInfo result) {
                // Set the login info, sort the proxy servers, then save the VIP times: the same
                // three steps the splash takes with a login answer.
                LaboratoryApp.getInstance().setLoginInfo(result);
                AppUtil.sortProxyServers(result.getFreeServerInfos(), result.getVipServerInfos());
                AppUtil.saveVipInfo(result.getMemberInfo().getVipStartTime(), result.getMemberInfo().getVipEndTime(),
                        result.getServerTime(), result.getMemberInfo().getVipType());
                info[0] = result;
            }
        });
        await(() -> info[0] != null);
        return info[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; the idle then runs work those
        // steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Screens.idle();
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(LaboratoryApp.getInstance(), type));
    }

    /** The view of a list row, after laying the list out. */
    protected static View row(RecyclerView list, int position) {
        // RecyclerView makes no view holders until it is laid out. A fixed 1080×1920 pass creates
        // the rows that fit on such a screen; a position beyond them gives a null holder and a
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String vipType() {
        // -1 means no type was ever stored, and it comes back as the string "-1".
        return String.valueOf(LaboratoryApp.getInstance().getPreferenceStore().getInt("pref_multiprocess_vip_type", -1));
    }
}

/*
 * Builds a GET request from a base URL and query parameters, sends it asynchronously through
 * OkHttp, and reports the outcome to a RequestCallback, posting most callback methods to the main
 * thread through MainThreadExecutor. Device id, timestamp and stored-token headers are fixed when
 * the request object is created. A successful body is AES-decrypted and parsed as JSON, then
 * dispatched on its code field: 200 is success, 500 refreshes the token and resends, 501 reports a
 * frozen account, and any other code goes to the callback's intercept hook. Transport failures are
 * retried up to four times before onFailure.
 */
package org.dalsaren.laboratoryfree.request;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.SharedPrefsProvider;
import org.dalsaren.laboratoryfree.listener.ActionListener;
import org.dalsaren.laboratoryfree.request.callback.ProgressCallback;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.LogUtil;

/**
 * Result is the type that callback.runInBackground produces from the response's data field and
 * that onSuccess receives.
 */
public class HttpRequest<Result> {

    private HttpUrl baseUrl;

    private OkHttpClient client;

    private Request.Builder requestBuilder;

    private Map<String, String> params;

    private MainThreadExecutor callbackExecutor;

    /**
     * Set to true in the constructor; while true, execute merges HttpClientManager's common
     * parameters into params.
     */
    private boolean addCommonParams;

    /**
     * A random UUID string attached to the request in execute, so every HttpRequest carries a
     * distinct OkHttp tag.
     */
    protected Object tag;

    /**
     * Package-visible so that UploadRequestBody can prefix its error log with it; it stays empty
     * unless setLogName is called.
     */
    String logName;


    /**
     * The headers are set here, so the time header holds the timestamp from construction, not from
     * sending. The token header comes from preferences and falls back to an empty string when none
     * is stored.
     */
    private HttpRequest(HttpUrl baseUrl, OkHttpClient client) {
        this.baseUrl = baseUrl;
        this.client = client;
        this.addCommonParams = true;
        this.params = new HashMap<>();
        this.callbackExecutor = MainThreadExecutor.getInstance();
        this.tag = UUID.randomUUID().toString();
        this.logName = "";
        this.requestBuilder = new Request.Builder();
        this.requestBuilder.addHeader("deviceID", AppUtil.getDeviceId(LaboratoryApp.getInstance()));
        this.requestBuilder.addHeader("time", LaboratoryApp.getInstance().getTimestamp());
        this.requestBuilder.addHeader("token", SharedPrefsProvider.getPhoneConfigPreferences(LaboratoryApp.getInstance()).getString("pref_local_user_token", ""));
    }

    /**
     * 设置日志名称
     *
     * @param logName 日志名称
     */
    public HttpRequest setLogName(String logName) {
        // Used only as a prefix in log lines, so that the lines of one request can be told apart.
        this.logName = logName;
        return this;
    }

    /**
     * 添加一个请求参数键值对
     *
     * @param key   键
     * @param value 值
     */
    public HttpRequest addParam(String key, String value) {
        // Adding a key that already exists replaces its earlier value, because params is a
        // HashMap.
        this.params.put(key, value);
        return this;
    }

    /**
     * 执行请求
     *
     * @param callback 请求结果回调
     */
    public HttpRequest execute(final RequestCallback<Result> callback) {
        // The tag is set on the shared builder, so the resend after a code 500 carries the same
        // tag.
        requestBuilder.tag(tag);

        // putAll overwrites any same-named parameter added earlier with addParam, so the common
        // values win on a clash.
        if (addCommonParams) {
            this.params.putAll(HttpClientManager.getInstance().getCommonParams());
        }


        String url = baseUrl.toString();
        if (params.size() > 0) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url = builder.build().toString();
        }

        LogUtil.logDebug("HttpRequest", this.logName + "==>>" + url);

        final Request request = requestBuilder.url(url).build();

        // The attempt counter starts at 0, so onPrepare fires once for the whole retry sequence.
        sendWithRetry(request, callback, 0);

        return this;
    }

    /**
     * Enqueues the call on OkHttp's threads. onPrepare runs on the calling thread, and the
     * terminal callbacks are posted to the main thread, each followed by onFinish. retryCount is 0
     * for the first attempt.
     */
    private void sendWithRetry(final Request request, final RequestCallback<Result> callback, final int retryCount) {
        Call call = client.newCall(request);
        if (retryCount == 0) {
            callback.onPrepare();
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A cancelled call is neither retried nor reported through onFailure or onFinish.
                // Only a ProgressCallback hears of it, through onComplete.
                if (call.isCanceled()) {
                    if (callback instanceof ProgressCallback) {
                        Log.i("HttpRequest", logName + "==>>上传取消");
                        final ProgressCallback progressCallback = (ProgressCallback) callback;
                        callbackExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                progressCallback.onComplete();
                            }
                        });
                    } else {
                        Log.i("HttpRequest", logName + "==>>请求取消");
                    }
                } else {
                    Log.i("HttpRequest", logName + "==>>请求失败,错误信息:" + e.toString());
                    // retryCount values 0 to 3 schedule another attempt, so an unreachable server
                    // is tried five times in all (counts 0 to 4) before the toast and onFailure. A
                    // retry is enqueued as soon as the main thread runs it, with no delay.
                    if (retryCount <= 3) {
                        callbackExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                int count = retryCount + 1;
                                Log.i("HttpRequest", logName + "==>>第" + count + "次重新请求");
                                sendWithRetry(request, callback, count);
                            }
                        });
                    } else {
                        callbackExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LaboratoryApp.getInstance(), "网络异常,请重试", Toast.LENGTH_SHORT).show();
                                callback.onFailure();
                                callback.onFinish();
                            }
                        });
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) {
                    // The body is never read on this path, so the response is closed here to
                    // release its connection.
                    response.close();
                    if (callback instanceof ProgressCallback) {
                        Log.i("HttpRequest", logName + "==>>上传取消");
                        final ProgressCallback progressCallback = (ProgressCallback) callback;
                        callbackExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                progressCallback.onComplete();
                            }
                        });
                    } else {
                        Log.i("HttpRequest", logName + "==>>请求取消");
                    }
                } else {
                    if (response.isSuccessful()) {

                        // OkHttp's string() reads the whole body and closes it, so the response
                        // needs no separate close on the success path.
                        String result = response.body().string();

                        try {
                            // The body is decrypted with the app's verify key before parsing. A
                            // failure in decryption, in JSON parsing or from a missing code field
                            // (unboxing null) lands in the catch below.
                            result = AppUtil.decryptAes(
                                    LaboratoryApp.getInstance().getVerifyKey(),
                                    result
                            );
                            LogUtil.logDebug("HttpRequest", "=========================== ****响应**** " + logName + " ****响应**** ===========================");
                            LogUtil.logDebug("HttpRequest", result);
                            LogUtil.logDebug("HttpRequest", "===================================================================================================");

                            JSONObject resultJson = JSON.parseObject(result);

                            int code = resultJson.getInteger("code");
                            String msg = resultJson.getString("msg");

                            if (code == 200) {
                                // On code 200, data is converted here on the OkHttp thread, before
                                // anything is posted. A null conversion result is treated as a
                                // failure, with the generic toast.
                                final Result data = callback.runInBackground(resultJson.getString("data"));
                                if (data != null) {
                                    callbackExecutor.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(data);
                                            callback.onFinish();
                                        }
                                    });
                                } else {
                                    callbackExecutor.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(LaboratoryApp.getInstance(), "网络异常,请重试", Toast.LENGTH_SHORT).show();
                                            callback.onFailure();
                                            callback.onFinish();
                                        }
                                    });
                                }
                            } else if (code == 500) {
                                callbackExecutor.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After the token refresh reports success, the shared
                                        // builder's token header is replaced, not added to, and
                                        // the request is resent with retryCount 0, so onPrepare
                                        // fires again. onFinish below runs as soon as the refresh
                                        // is dispatched, before the resend completes.
                                        LaboratoryApp.getInstance().dispatchTokenVerify(new ActionListener() {
                                            @Override
                                            public void onAction() {
                                                LogUtil.logDebug("HttpRequest", logName + "==>>token获取成功");
                                                LogUtil.logDebug("HttpRequest", logName + "==>>刷新接口：" + request.url().toString());
                                                final Request newRequest = requestBuilder.header("token", SharedPrefsProvider.getPhoneConfigPreferences(LaboratoryApp.getInstance()).getString("pref_local_user_token", "")).build();
                                                sendWithRetry(newRequest, callback, 0);
                                            }
                                        });
                                        callback.onFinish();
                                    }
                                });
                            } else if (code == 501) {
                                callbackExecutor.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On code 501, only the account-frozen notice and onFinish
                                        // run; onFailure is not called.
                                        LaboratoryApp.getInstance().notifyAccountFrozen();
                                        callback.onFinish();
                                    }
                                });
                            } else {
                                callbackExecutor.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On this path, data is converted on the main thread and
                                        // only for codes 201 to 299; other codes pass null. If
                                        // onIntercept returns false, msg is toasted when
                                        // canContinue allows it and onFailure follows; onFinish
                                        // always runs.
                                        Result data = null;
                                        if (code > 200 && code < 300) {
                                            data = callback.runInBackground(resultJson.getString("data"));
                                        }
                                        if (!callback.onIntercept(code, data)) {
                                            if (callback.canContinue()) {
                                                Toast.makeText(LaboratoryApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
                                            }
                                            callback.onFailure();
                                        }
                                        callback.onFinish();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any exception thrown while decrypting, parsing or converting ends
                            // the request with the generic network toast, onFailure and onFinish,
                            // without a retry.
                            e.printStackTrace();
                            callbackExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LaboratoryApp.getInstance(), "网络异常,请重试", Toast.LENGTH_SHORT).show();
                                    callback.onFailure();
                                    callback.onFinish();
                                }
                            });
                        }

                    } else {
                        // A non-2xx HTTP status is not retried; the response is closed unread and
                        // the server-error toast is shown.
                        Log.i("HttpRequest", logName + "==>>请求失败，服务器响应码：" + response.code());
                        response.close();
                        callbackExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LaboratoryApp.getInstance(), "服务器异常,请重试", Toast.LENGTH_SHORT).show();
                                callback.onFailure();
                                callback.onFinish();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 根据url创建HttpRequest
     */
    public static HttpRequest forUrl(String url) {
        // Throws IllegalArgumentException for a null or blank url, and also for a malformed one,
        // because HttpUrl.parse returns null for it and the HttpUrl overload rejects null.
        return newBuilder().setBaseUrl(url).build();
    }

    /**
     * 创建一个RequestBuilder
     */
    private static RequestBuilder newBuilder() {
        return new RequestBuilder();
    }

    public static class RequestBuilder {

        private HttpUrl baseUrl;
        private OkHttpClient client;

        /**
         * 设置根url
         */
        public RequestBuilder setBaseUrl(String baseUrl) {
            // Blank means empty after trimming, so a url of only spaces is rejected as well.
            if (baseUrl == null || "".equals(baseUrl.trim())) {
                throw new IllegalArgumentException("baseUrl不能为空");
            }
            return setBaseUrl(HttpUrl.parse(baseUrl));
        }

        /**
         * 设置根url
         */
        public RequestBuilder setBaseUrl(HttpUrl baseUrl) {
            if (baseUrl == null) {
                throw new IllegalArgumentException("baseUrl不能为空");
            }
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * 创建HttpRequest
         */
        public HttpRequest build() {

            // Building without setBaseUrl fails here instead of producing a request with no URL.
            if (this.baseUrl == null) {
                throw new IllegalArgumentException("baseUrl为空,HttpRequest对象创建失败");
            }

            if (this.client == null) {
                // With no client supplied, every build creates a fresh client from the shared
                // builder, carrying its current timeouts and SSL settings.
                this.client = HttpClientManager.getInstance().getClientBuilder().build();
            }

            return new HttpRequest(this.baseUrl, this.client);
        }

    }
}

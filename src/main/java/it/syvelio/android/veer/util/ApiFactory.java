/*
 * Builds backend Api clients and runs three of their calls synchronously. The retries argument
 * chooses between a slow client with long, uncapped back-off and a fast one with three retries and
 * a two-minute limit. Each call builds a fresh client through build, which may point it at another
 * root URL, and executes the request before it returns.
 */
package it.syvelio.android.veer.util;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.ExponentialBackOff;

import it.syvelio.backend.veer.api.Api;
import it.syvelio.backend.veer.api.model.DeveloperPayload;
import it.syvelio.backend.veer.api.model.Transaction;

import java.io.IOException;

public class ApiFactory {

    /**
     * Only retries == 0 gives the slow client; any other value, negative ones included, gives the
     * fast one.
     */
    private static Api createApi(int retries) {
        if (retries != 0) {
            return createFastApi();
        }
        return createSlowApi();
    }

    private static Api createSlowApi() {
        return build(new Api.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(),
                new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    // Slow client: 60 s connect timeout; I/O failures back off from 1 s doubling
                    // (1, 2, 4 s...) and non-success responses from 4 s (4, 8, 16 s...), both
                    // capped at 120 s per wait, with the retry count left as the request's own.
                    request.setConnectTimeout(1000 * 60);
                    request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff.Builder().setInitialIntervalMillis(1000).setMultiplier(2.0).setMaxIntervalMillis(1000 * 120).build()));
                    request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff.Builder().setInitialIntervalMillis(4000).setMultiplier(2.0).setMaxIntervalMillis(1000 * 120).build()));
                }
            }));
    }

    private static Api createFastApi() {
        return build(new Api.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(),
                new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    // Fast client: 30 s connect timeout and three retries; back-off waits are
                    // capped at 10 s and give up once 120 s have elapsed, with response retries
                    // starting at 2 s.
                    request.setConnectTimeout(1000 * 30);
                    request.setNumberOfRetries(3);
                    request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff.Builder().setMaxIntervalMillis(1000 * 10).setMaxElapsedTimeMillis(1000 * 120).build()));
                    request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff.Builder().setInitialIntervalMillis(2000).setMaxIntervalMillis(1000 * 10).setMaxElapsedTimeMillis(1000 * 120).build()));
                }
            }));
    }

    /**
     * The veer.backend.rootUrl setting, where given, points the client at another backend;
     * unset, the Api's own root URL stays.
     */
    private static Api build(Api.Builder builder) {
        String rootUrl = System.getProperty("veer.backend.rootUrl");
        return (rootUrl != null ? builder.setRootUrl(rootUrl) : builder).build();
    }

    public static DeveloperPayload getDeveloperPayload(int retries) throws IOException {
        // execute() runs the request on the calling thread and blocks, so callers must stay off
        // the main thread; failures surface as IOException.
        return ApiFactory.createApi(retries).getDeveloperPayload().execute();
    }

    public static Api.VerifyDeveloperPayload verifyDeveloperPayload(int retries, DeveloperPayload depl,
                                                                    String purchaseToken) throws IOException {
        // The purchase token is set only when given, so a null token sends the request without it.
        Api.VerifyDeveloperPayload payload = ApiFactory.createApi(retries).verifyDeveloperPayload(depl);
        if (purchaseToken != null) {
            payload.setPurchaseToken(purchaseToken);
        }
        // Returns the request object after it has run; the result of execute() is discarded.
        payload.execute();
        return payload;
    }

    public static Api.SaveTransaction saveTransaction(int retries, Transaction transaction) throws IOException {
        // Runs the save at once; the returned request object is already executed.
        Api.SaveTransaction api = ApiFactory.createApi(retries).saveTransaction(transaction);
        api.execute();
        return api;
    }

}

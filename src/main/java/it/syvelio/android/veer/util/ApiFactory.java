package it.syvelio.android.veer.util;

import com.google.api.client.c.l;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import it.syvelio.backend.veer.api.Api;
import it.syvelio.backend.veer.api.model.DeveloperPayload;
import it.syvelio.backend.veer.api.model.Transaction;

import java.io.IOException;

public class ApiFactory {

    /**
     * 0 selects the slow client; any other value, negative included, selects the fast one. The
     * count itself is not passed on.
     */
    private static Api createApi(int retries) {
        if (retries != 0) {
            return createFastApi();
        }
        return createSlowApi();
    }

    private static Api createSlowApi() {
        // A new Api and HTTP setup is built on every call; nothing is cached.
        return new Api.Builder(com.google.api.client.a.a.a.a.a(), new com.google.api.client.a.a.b.a(),
                new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.a(1000 * 60);
                    request.a(new com.google.api.client.http.i(new l.a().a(1000).a(2.0).b(1000 * 120).a()));
                    request.a(new com.google.api.client.http.h(new l.a().a(4000).a(2.0).b(1000 * 120).a()));
                }
            }).build();
    }

    private static Api createFastApi() {
        return new Api.Builder(com.google.api.client.a.a.a.a.a(), new com.google.api.client.a.a.b.a(),
                new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.a(1000 * 30);
                    request.b(3);
                    request.a(new com.google.api.client.http.i(new l.a().b(1000 * 10).c(1000 * 120).a()));
                    request.a(new com.google.api.client.http.h(new l.a().a(2000).b(1000 * 10).c(1000 * 120).a()));
                }
            }).build();
    }

    public static DeveloperPayload getDeveloperPayload(int retries) throws IOException {
        return ApiFactory.createApi(retries).getDeveloperPayload().f();
    }

    public static Api.VerifyDeveloperPayload verifyDeveloperPayload(int retries, DeveloperPayload depl,
                                                                    String purchaseToken) throws IOException {
        Api.VerifyDeveloperPayload payload = ApiFactory.createApi(retries).verifyDeveloperPayload(depl);
        // A null purchaseToken leaves the token unset instead of setting it to null.
        if (purchaseToken != null) {
            payload.setPurchaseToken(purchaseToken);
        }
        // Returns the request object after it has run; the result of f() is discarded.
        payload.f();
        return payload;
    }

    public static Api.SaveTransaction saveTransaction(int retries, Transaction transaction) throws IOException {
        Api.SaveTransaction api = ApiFactory.createApi(retries).saveTransaction(transaction);
        // As above, the request object is returned, not the result of running it.
        api.f();
        return api;
    }

}

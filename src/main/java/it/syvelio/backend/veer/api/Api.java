/*
 * Client for a backend JSON API, built on the Google API client library. Builder sets the default
 * root URL, service path and batch path, and build creates the Api. Each public method makes a
 * request object for one endpoint, passes it through initialize so client-wide settings apply, and
 * returns it without sending it; the caller sends it, for example with execute(). The three
 * request classes are inner classes tied to the Api that created them through Api.this.
 */
package it.syvelio.backend.veer.api;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import it.syvelio.backend.veer.api.model.DeveloperPayload;
import it.syvelio.backend.veer.api.model.Transaction;

import java.io.IOException;

public class Api extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {


    static {
        // Runs when the class loads and throws IllegalStateException unless the library is major
        // version 1 with minor version 15 or higher; 1.14 fails, 1.23 passes and any 2.x fails.
        Preconditions.checkState(com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION.intValue() == 1 && com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION.intValue() >= 15,
                "You are currently running with version %s of google-api-client. " +
                          "You need at least version 1.15 of google-api-client to run version " +
                          "1.23.0 of the api library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
    }

    /**
     * Package-private, so instances come from Builder.build.
     */
    Api(Builder builder) {
        super(builder);
    }

    @Override
    protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> request) throws IOException {
        // Only delegates to the superclass; request subclasses are passed through here by each
        // factory method below.
        super.initialize(request);
    }

    /**
     * The returned request is configured but not yet sent, so callers can still set parameters on
     * it; an IOException can come from initialize.
     */
    public GetDeveloperPayload getDeveloperPayload() throws IOException {
        GetDeveloperPayload result = new GetDeveloperPayload();
        initialize(result);
        return result;
    }

    public SaveTransaction saveTransaction(Transaction content) throws IOException {
        SaveTransaction result = new SaveTransaction(content);
        initialize(result);
        return result;
    }

    public VerifyDeveloperPayload verifyDeveloperPayload(DeveloperPayload content) throws IOException {
        VerifyDeveloperPayload result = new VerifyDeveloperPayload(content);
        initialize(result);
        return result;
    }

    /**
     * Builder for {@link Api}.
     */
    public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

        /**
         * Returns an instance of a new builder.
         *
         * @param transport HTTP transport
         * @param jsonFactory JSON factory
         * @param httpRequestInitializer HTTP request initializer or {@code null} for none
         */
        public Builder(HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
                       HttpRequestInitializer httpRequestInitializer) {
            // Each request's REST_PATH is resolved against the root URL plus the service path;
            // both can be replaced with setRootUrl and setServicePath before build.
            super(
                    transport,
                    jsonFactory,
                    "https://backend.example/_ah/api/",
                    "api/v1/",
                    httpRequestInitializer,
                    false);
            // Batch requests go to "batch" under the root URL.
            setBatchPath("batch");
        }

        /** Builds a new instance of {@link Api}. */
        @Override
        public Api build() {
            return new Api(this);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            // These overrides only narrow the return type, so chained builder calls keep the
            // Builder type.
            return (Builder) super.setRootUrl(rootUrl);
        }

        @Override
        public Builder setServicePath(String servicePath) {
            return (Builder) super.setServicePath(servicePath);
        }

        @Override
        public Builder setBatchPath(String batchPath) {
            return (Builder) super.setBatchPath(batchPath);
        }

    }

    /**
     * POSTs a Transaction body to "transaction"; the response type is Void, so no response body is
     * parsed.
     */
    public class SaveTransaction extends ApiRequest<Void> {

        private static final String REST_PATH = "transaction";

        protected SaveTransaction(Transaction content) {
            super(Api.this, "POST", REST_PATH, content, Void.class);
        }

        @Override
        public SaveTransaction set(String parameterName, Object value) {
            return (SaveTransaction) super.set(parameterName, value);
        }
    }

    public class GetDeveloperPayload extends ApiRequest<DeveloperPayload> {

        private static final String REST_PATH = "getDeveloperPayload";

        protected GetDeveloperPayload() {
            // GET with null content, so no body is sent; the response is parsed into a
            // DeveloperPayload.
            super(Api.this, "GET", REST_PATH, null, DeveloperPayload.class);
        }

        @Override
        public GetDeveloperPayload set(String parameterName, Object value) {
            return (GetDeveloperPayload) super.set(parameterName, value);
        }
    }

    public class VerifyDeveloperPayload extends ApiRequest<Void> {

        private static final String REST_PATH = "verifyDeveloperPayload";

        @Key
        private String purchaseToken;

        protected VerifyDeveloperPayload(DeveloperPayload content) {
            super(Api.this, "POST", REST_PATH, content, Void.class);
        }

        /**
         * Returns this, so the call can be chained before execution.
         */
        public VerifyDeveloperPayload setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        @Override
        public VerifyDeveloperPayload set(String parameterName, Object value) {
            return (VerifyDeveloperPayload) super.set(parameterName, value);
        }
    }
}

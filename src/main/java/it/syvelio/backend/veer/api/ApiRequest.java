/*
 * Base class for the Api request types. It holds the service's common query parameters as @Key
 * fields. It also narrows getAbstractGoogleClient and set to Api and ApiRequest, so subclasses can
 * chain calls without casts.
 */
package it.syvelio.backend.veer.api;

import com.google.api.client.util.Key;

public abstract class ApiRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T>  {

    // Common query parameters, read through their @Key annotations.
    @Key
    private String alt;

    @Key
    private String fields;

    @Key
    private String key;

    /**
     * Sent under the query name oauth_token, not under the field's name.
     */
    @Key("oauth_token")
    private String oauthToken;

    @Key
    private Boolean prettyPrint;

    @Key
    private String quotaUser;

    @Key
    private String userIp;


    public ApiRequest(
          Api api, String method, String uriTemplate, Object content, Class<T> responseClass) {
        super(api, method, uriTemplate, content, responseClass);
    }

    @Override
    public final Api getAbstractGoogleClient() {
        return (Api) super.getAbstractGoogleClient();
    }

    @Override
    public ApiRequest<T> set(
          String parameterName, Object value) {
        // The superclass returns this same request, so the cast to ApiRequest<T> holds.
        return (ApiRequest<T>) super.set(parameterName, value);
    }

}

/*
 * Holds what retryPending needs to reissue a request: the HTTP method, the caller's callback, and
 * either form params or a JSON entity, with the other left null. Lombok generates the getters,
 * equals, hashCode and toString.
 */
package app.api;

import com.loopj.android.http.RequestParams;
import com.pelbeza.model.HttpMethod;

import cz.msebera.android.httpclient.entity.StringEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class ApiRequest {

    private HttpMethod httpMethod;
    private ResponseCallback callback;
    private RequestParams requestParams;
    private StringEntity data;

    public ApiRequest(HttpMethod httpMethod, ResponseCallback callback, RequestParams requestParams, StringEntity data) {
        this.httpMethod = httpMethod;
        this.callback = callback;
        this.requestParams = requestParams;
        this.data = data;
    }
}

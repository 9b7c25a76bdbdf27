package zalmeno.rest;

import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A small REST client over UrlClient: {@code post(url).body(bean, "application/json").auth(credentials).asObject(Type.class)}
 * sends the bean as JSON (Basic credentials when given) and maps the reply to the asked class; String.class gives the body.
 */
public class SimpleRest {

    private final UrlClient client;
    private final Logger logger;
    private final ObjectMapper mapper = new ObjectMapper();

    public SimpleRest(UrlClient client, Logger logger) {
        this.client = client;
        this.logger = logger;
        // the beans are read and written through their fields; the service may answer with more than they hold
        mapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public Request post(String url) {
        return new Request(url);
    }

    public class Request {
        private final String url;
        private Object body;
        private String contentType;
        private URLCredentials credentials;

        private Request(String url) {
            this.url = url;
        }

        public Request body(Object body, String contentType) {
            this.body = body;
            this.contentType = contentType;
            return this;
        }

        public Request auth(URLCredentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public <T> T asObject(Class<T> type) throws RestException {
            UrlReturn ret;
            try {
                RequestData data = new RequestData(contentType);
                data.setPostdata(mapper.writeValueAsBytes(body));
                logger.debug("POST " + url + ": " + new String(data.getPostdata(), StandardCharsets.UTF_8));
                ret = client.urlRequest(url, "POST", data, credentials);
            } catch (Exception e) {
                throw new RestException("Richiesta a " + url + " non valida", e);
            }
            if (!"OK".equals(ret.getStatus())) {
                throw new RestException("Chiamata REST a " + url + " fallita: " + ret.getStatusMessage());
            }
            String reply = new String(ret.getData(), StandardCharsets.UTF_8);
            logger.debug("Risposta: " + reply);
            if (type == String.class) {
                return type.cast(reply);
            }
            try {
                return mapper.readValue(reply, type);
            } catch (Exception e) {
                throw new RestException("Risposta di " + url + " non valida", e);
            }
        }
    }
}

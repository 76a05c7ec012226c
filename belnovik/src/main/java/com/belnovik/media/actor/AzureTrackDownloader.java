/*
 * Builds GET requests for Azure storage that carry Shared Key authorization: each request gets
 * x-ms-date and x-ms-version headers and an Authorization header. That header holds an HMAC-SHA256
 * of a canonical string, signed with the container's base64-decoded key. The TrackDownloader base
 * calls createLoadRequest with the blob URI and a container from AzureTrackContainerFactory, and
 * authenticationKey does the signing.
 */
package com.belnovik.media.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.actor.spring.AkkaSpring;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriTemplate;

@Scope("prototype")
@Component
public class AzureTrackDownloader extends TrackDownloader {

    /**
     * The pattern has no zone field, so the static block fixes the zone to GMT and date() appends
     * the literal " GMT". Day and month names are English whatever the machine's locale.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

    private static final String AZURE_VERSION = "2014-02-14";
    /**
     * Used only to pull the resource part out of the request URI; the signature takes account and
     * container name from the container, not from the URI.
     */
    private static final UriTemplate AZURE_SERVICE_TEMPLATE = new UriTemplate("https://{service}/{container}/{resource}");
    /**
     * The run of empty lines stands for the standard headers a GET leaves blank, followed by the
     * two x-ms headers and the path /account/container/resource.
     */
    private static final String GET_SIGNATURE_FORMAT =
            "GET\n\n\n\n\n\n\n\n\n\n\n\nx-ms-date:%s\nx-ms-version:%s\n/%s/%s/%s";
    private static final String AUTH_KEY_FORMAT = "SharedKey %s:%s";

    private static final String HMAC_SHA_256 = "HmacSHA256";

    private static final Base64 BASE64 = new Base64();

    /**
     * One Mac per instance, re-initialised with the container's key on every call to
     * authenticationKey.
     */
    private final Mac mac;

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Autowired
    public AzureTrackDownloader(HttpAsyncClient client) {
        super(client);
        try {
            // Java platforms are required to support HmacSHA256, so the checked exception is only
            // wrapped.
            this.mac = Mac.getInstance(HMAC_SHA_256);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected HttpAsyncRequestProducer createLoadRequest(String uri, TrackContainerFactory.Container container) {
        if (!(container instanceof AzureTrackContainerFactory.AzureContainer)) {
            throw new IllegalArgumentException("Unexpected container type: " + container.getClass());
        }
        AzureTrackContainerFactory.AzureContainer azureContainer = (AzureTrackContainerFactory.AzureContainer) container;

        HttpGet request = new HttpGet(uri);

        // The same string goes into the x-ms-date header and into the signature, and the two have
        // to match.
        String date = date();

        String resource = AZURE_SERVICE_TEMPLATE.match(uri).get("resource");

        request.addHeader(
                "Authorization",
                authenticationKey(azureContainer, resource, date)
        );
        request.addHeader("x-ms-date", date);
        request.addHeader("x-ms-version", AZURE_VERSION);

        // The target host, port and scheme come from the absolute request URI.
        return new BasicAsyncRequestProducer(URIUtils.extractHost(request.getURI()), request);
    }

    public String authenticationKey(AzureTrackContainerFactory.AzureContainer container, String resource, String date) {
        String signature = String.format(
                GET_SIGNATURE_FORMAT, date, AZURE_VERSION, container.account, container.name, resource
        );

        try {
            // The key is stored base64-encoded and decoded to raw bytes before use; a key the Mac
            // rejects becomes IllegalArgumentException.
            mac.init(new SecretKeySpec(BASE64.decode(container.authToken), HMAC_SHA_256));
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }

        String authKey = new String(BASE64.encode(mac.doFinal(signature.getBytes(Charsets.UTF_8))));
        // The result has the form "SharedKey account:signature".
        return String.format(AUTH_KEY_FORMAT, container.account, authKey);
    }

    private static String date() {
        // SimpleDateFormat is not thread-safe and downloaders run on several dispatcher threads.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date()) + " GMT";
        }
    }

    public static Props props(ActorSystem system) { return AkkaSpring.get(system).props(AzureTrackDownloader.class); }
}

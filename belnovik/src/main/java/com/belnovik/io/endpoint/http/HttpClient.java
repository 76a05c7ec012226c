/*
 * Sends one HTTP request over a newly connected Netty channel and completes a promise with a
 * result that a pluggable consumer builds from the streamed response. execute reads host and port
 * from the absolute URI, rewrites the request to a relative URI with a Host header and keep-alive
 * off, then connects with a per-request handler. Once the channel is active, that handler puts TLS
 * (for https), the HTTP codec and an optional extra handler in front of itself, writes the
 * request, and feeds the response head and each content chunk to the consumer. A 301 or 302 with a
 * parsable Location starts a new GET on the same promise and consumer. A close before the last
 * chunk is judged by Content-Length.
 */
package com.belnovik.io.endpoint.http;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.EndpointUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClient.class);

    /**
     * Only 302 and 301 are followed; any other status, e.g. 307, reaches the consumer as an
     * ordinary response.
     */
    private static final List<Integer> REDIRECT_CODES = Collections.unmodifiableList(Arrays.asList(
            HttpResponseStatus.FOUND.code(), HttpResponseStatus.MOVED_PERMANENTLY.code()
    ));

    private static final EndpointUtil.WriteFailureListener WRITE_LISTENER =
            new EndpointUtil.WriteFailureListener(LOGGER);

    private final Connector.Socket connector;

    public HttpClient(Connector.Socket connector) {
        this.connector = connector;
    }

    /**
     * Uses no extra pipeline handler and a DefaultResponseConsumer, so the future yields the whole
     * response with its body collected.
     */
    public Future<FullHttpResponse> execute(HttpRequest request) {
        return execute(request, null, new DefaultResponseConsumer());
    }

    /**
     * When handler is not null it sits in the pipeline between the HTTP codec and the internal
     * handler; the consumer builds the value that completes the returned future.
     */
    public <T> Future<T> execute(
            HttpRequest request, ChannelHandlerAdapter handler, ResponseConsumer<T> consumer) {

        return execute(request, handler, consumer, connector.newPromise());
    }

    /**
     * Shared by the public overloads and by redirects, which pass the existing promise so the
     * caller's future only completes with the final response. The URI must be absolute: URI.create
     * throws IllegalArgumentException on bad syntax, and a URI without a host is rejected before
     * connecting.
     */
    private <T> Future<T> execute(
            HttpRequest request, ChannelHandlerAdapter handler, ResponseConsumer<T> consumer, Promise<T> promise) {

        URI uri = URI.create(request.uri());

        String host = uri.getHost();
        if (host == null) {
            throw new IllegalArgumentException("host cannot be null.");
        }

        int port = uri.getPort();
        if (port == -1) {
            port = "https".equals(uri.getScheme()) ? 443 : 80;
        }

        // Must come after host and port are taken from the original URI, because it replaces the
        // request URI with only the path and query.
        processRequest(request);

        // Only a failed connect is reported here; after connecting, the handler settles the
        // promise and releases the consumer.
        connector.connect(host, port, new HttpClientHandler<>(uri, request, promise, consumer, handler))
                .addListener(f -> {
                    if (!f.isSuccess()) {
                        // No channel was made, so no close listener will release the consumer.
                        consumer.release();
                        promise.setFailure(f.cause());
                    }
                });

        return promise;
    }

    private final class HttpClientHandler<T> extends ChannelHandlerAdapter {

        private final URI uri;

        private final HttpRequest request;

        private final Promise<T> promise;

        private final ResponseConsumer<T> consumer;

        private final CloseListener closeListener;

        private final ChannelHandlerAdapter handler;

        /**
         * Set by the first HttpResponse; null means no head yet, which CloseListener uses to tell
         * an early close from a body that ends with the connection.
         */
        private HttpResponse response;

        /**
         * Total of chunk bytes read, compared with Content-Length when the channel closes.
         */
        private long read = 0L;

        private HttpClientHandler(
                URI uri, HttpRequest request, Promise<T> promise,
                ResponseConsumer<T> consumer, ChannelHandlerAdapter handler) {

            this.uri = uri;
            this.request = request;
            this.promise = promise;
            this.consumer = consumer;
            closeListener = new CloseListener(promise);
            this.handler = handler;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            boolean secure = "https".equalsIgnoreCase(uri.getScheme());

            // Registered before the request is written, so a close at any later point reaches the
            // promise.
            ctx.channel().closeFuture().addListener(closeListener);
            // Cancelling the returned future closes the channel; the close listener then returns
            // early but still releases the consumer.
            this.promise.addListener(new CloseOnCancelListener(ctx.channel()));

            ChannelPipeline p = ctx.pipeline();
            if (secure) {
                // Each handler is added before this one, giving the order ssl, http, handler,
                // this, so inbound bytes are decrypted and decoded before channelRead sees them.
                // The peer host is sent for SNI and checked against the server's certificate.
                SslHandler ssl = Connector.SSL_CONTEXT.newHandler(ctx.alloc(), uri.getHost(), uri.getPort());
                SSLParameters parameters = ssl.engine().getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.engine().setSSLParameters(parameters);
                p.addBefore(ctx.name(), "ssl", ssl);
            }
            p.addBefore(ctx.name(), "http", new HttpClientCodec());
            if (handler != null) {
                p.addBefore(ctx.name(), "handler", handler);
            }

            // Written from the pipeline tail so it passes the codec and TLS outward; a write
            // failure goes to WRITE_LISTENER, not to the promise.
            p.writeAndFlush(request).addListener(WRITE_LISTENER);

            super.channelActive(ctx);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

            try {
                // Messages still arriving after ctx.close(), e.g. after the last chunk or a
                // redirect, are dropped; the finally still releases them.
                if (!ctx.channel().isOpen()) {
                    return;
                }

                if (msg instanceof HttpResponse) {
                    onResponse(ctx, (HttpResponse) msg);
                } else if (msg instanceof HttpContent) {
                    onHttpContent(ctx, (HttpContent) msg);
                } else {
                    throw new IllegalArgumentException("Unexpected message: " + msg.getClass());
                }

            } catch (Exception e) {
                // Any failure here, including one thrown by the consumer, fails the promise if
                // still open, closes the channel and releases the consumer.
                closeAndRelease(ctx, e);

            } finally {
                // Always releases the inbound message, which is why onHttpContent retains the
                // buffer it hands on.
                ReferenceCountUtil.release(msg);
            }
        }

        /**
         * Settles the promise when the channel closes before the last chunk has done so.
         */
        private final class CloseListener implements ChannelFutureListener {

            private final Promise<T> promise;

            private CloseListener(Promise<T> promise) {
                this.promise = promise;
            }

            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                try {
                    if (promise.isCancelled()) {
                        return;
                    }
                    // After success on LastHttpContent or a failure from closeAndRelease the
                    // outcome stays as it is, though the finally still runs.
                    if (promise.isDone()) {
                        return;
                    }

                    if (response != null) {
                        long contentLength = HttpHeaderUtil.getContentLength(response, -1);

                        // A missing Content-Length reads as -1, so the close ends the body and
                        // counts as success; otherwise the total must match exactly, e.g. 1000
                        // declared and 600 read fails.
                        if (contentLength < 0 || read == contentLength) {
                            promise.setSuccess(consumer.buildResult());
                        } else {
                            promise.setFailure(new Exception("Connection closed."));
                        }

                    } else if (future.isSuccess()) {
                        promise.setFailure(new Exception("Connection closed."));
                    } else {
                        promise.setFailure(future.cause());
                    }

                } catch (Exception e) {
                    if (!promise.isDone()) {
                        promise.setFailure(e);
                    }
                } finally {
                    // Runs on every close of a connection that still has this listener; a
                    // redirected or failed connection has it removed first.
                    consumer.release();
                }
            }
        }

        private final class CloseOnCancelListener implements GenericFutureListener<Future<T>> {

            private final Channel channel;

            private CloseOnCancelListener(Channel channel) {
                this.channel = channel;
            }

            @Override
            public void operationComplete(Future future) throws Exception {
                if (future.isCancelled()) {
                    channel.close();
                }
            }
        }

        /**
         * A second head on one connection throws, which channelRead turns into a failed promise.
         */
        private void onResponse(ChannelHandlerContext ctx, HttpResponse response) throws Exception {
            if (this.response != null) {
                throw new IllegalArgumentException("Response is already set.");
            }
            this.response = response;

            // Null for non-redirects and for redirects with a missing or bad Location; the
            // consumer then receives the 3xx response itself.
            URI redirect = checkHttpRedirect(response);
            if (redirect != null) {
                HttpRequest redirected = new DefaultFullHttpRequest(
                        request.protocolVersion(), HttpMethod.GET, redirect.toString());

                // The new GET has only the Location URI and the original protocol version; the old
                // headers and body are not carried over, and the same extra handler instance is
                // reused. A relative Location has no host, so execute throws and channelRead fails
                // the promise.
                execute(redirected, handler, consumer, promise);

                // Removed before closing so this connection's close neither settles the shared
                // promise nor releases the consumer that the redirected request now uses.
                ctx.channel().closeFuture().removeListener(closeListener);
                ctx.close();

            } else {
                consumer.onResponse(response);
            }
        }

        private void onHttpContent(ChannelHandlerContext ctx, HttpContent content) throws Exception {
            if (this.response == null) {
                throw new IllegalStateException("content before response.");
            }

            // This total is what CloseListener compares with Content-Length.
            read += content.content().readableBytes();

            // The retain balances the release in channelRead's finally, so the consumer holds its
            // own reference to each chunk.
            consumer.onContent(content.content().retain());

            if (content instanceof LastHttpContent) {
                // The last chunk completes the promise directly; the close that follows finds it
                // already done.
                promise.setSuccess(consumer.buildResult());
                ctx.close();
            }
        }

        private void closeAndRelease(ChannelHandlerContext ctx, Exception e) {
            // Leaves a promise that is already complete unchanged. The close listener is removed
            // first, so the consumer is released here only once.
            if (!promise.isDone()) {
                promise.setFailure(e);
            }
            ctx.channel().closeFuture().removeListener(closeListener);
            ctx.close();
            consumer.release();
        }
    }

    private static void processRequest(HttpRequest request) {
        URI uri = URI.create(request.uri());

        // The raw forms keep percent-escapes; an empty path is sent as "/".
        String reqUri = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            reqUri += "?" + uri.getRawQuery();
        }

        request.setUri(reqUri);

        // A port given in the URI goes into the Host header too.
        request.headers().set(HttpHeaderNames.HOST,
                uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());

        HttpHeaderUtil.setKeepAlive(request, false);
    }

    /**
     * Returns the parsed Location only for 301 or 302 with a syntactically valid header; a missing
     * or unparsable value is logged and gives null.
     */
    private static URI checkHttpRedirect(HttpResponse response) {
        int statusCode = response.status().code();

        if (REDIRECT_CODES.contains(statusCode)) {
            String location = response.headers().getAndConvert(HttpHeaderNames.LOCATION);

            if (location == null) {
                LOGGER.warn("Invalid redirect response, '{}' header is missing.", HttpHeaderNames.LOCATION);
                return null;
            }

            try {
                return new URI(location);
            } catch (URISyntaxException e) {
                LOGGER.warn("Invalid redirect response, bad value of '{}' header: [{}].",
                        HttpHeaderNames.LOCATION, location);
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Call order used by the handler: onResponse once with the head, onContent for each retained
     * chunk, buildResult when the last chunk arrives or the connection closes, and release on
     * close or failure.
     */
    public static abstract class ResponseConsumer<T> extends ChannelHandlerAdapter {

        protected abstract void onResponse(HttpResponse response) throws Exception;

        protected abstract void onContent(ByteBuf content) throws IOException;

        protected abstract T buildResult() throws Exception;

        protected abstract void release();
    }

    /**
     * Gathers the chunks into one composite buffer and returns them as a FullHttpResponse with the
     * head's version, status and headers.
     */
    public static final class DefaultResponseConsumer extends ResponseConsumer<FullHttpResponse> {

        private final CompositeByteBuf body = Unpooled.compositeBuffer();

        private HttpResponse response;

        @Override
        protected void onResponse(HttpResponse response) throws Exception {
            this.response = response;
        }

        @Override
        protected void onContent(ByteBuf content) throws IOException {
            body.addComponent(content);
            body.writerIndex(body.writerIndex() + content.readableBytes());
        }

        @Override
        protected FullHttpResponse buildResult() throws Exception {
            // The composite buffer itself becomes the body; nothing is copied. The result holds its
            // own reference, since release() drops the consumer's when the channel closes.
            DefaultFullHttpResponse result = new DefaultFullHttpResponse(
                    response.protocolVersion(), response.status(), body.retain());
            result.headers().setAll(response.headers());
            return result;
        }

        @Override
        protected void release() {
            // Releasing the composite also releases the retained chunks it holds.
            body.release();
        }
    }
}

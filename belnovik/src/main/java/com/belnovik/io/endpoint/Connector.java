/*
 * Holds a client TLS context built once when the class loads, and a Socket helper that opens TCP
 * connections on a given Netty event loop group. Each connection goes through a fresh Bootstrap
 * carrying the caller's channel handler.
 */
package com.belnovik.io.endpoint;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.Promise;

import javax.net.ssl.SSLException;

/**
 * Opens client channels to remote endpoints.
 */
public class Connector {

    /**
     * Client TLS context with the JDK's default trust.
     */
    public static final SslContext SSL_CONTEXT;

    static {
        try {
            SSL_CONTEXT = SslContext.newClientContext();
        } catch (SSLException e) {
            // An SSLException here makes loading Connector fail, so code touching the class gets
            // the error rather than an unset context.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Opens TCP channels over the given event loop group.
     */
    public static class Socket {

        private final EventLoopGroup group;

        public Socket(final EventLoopGroup group) {
            this.group = group;
        }

        public <T> Promise<T> newPromise() {
            // The promise is bound to one loop of the group, and that loop's thread notifies its
            // listeners.
            return group.next().newPromise();
        }

        public ChannelFuture connect(final String host, final int port, final ChannelHandler handler) {
            // A new Bootstrap per call keeps connections from sharing options; the returned future
            // completes once the connection is made or fails.
            return new Bootstrap()
                    .group(group)
                    .channel(NioSocketChannel.class)
                    .handler(handler)
                    .connect(host, port);
        }
    }
}

/*
 * Provides a ChannelFutureListener for writes: on failure it logs the peer address with the cause
 * and closes the channel, and on success it does nothing.
 */
package com.belnovik.io.endpoint;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;

public class EndpointUtil {

    private EndpointUtil() {
    }

    /**
     * Logs a failed write and closes its channel.
     */
    public static class WriteFailureListener implements ChannelFutureListener {

        private final Logger logger;

        public WriteFailureListener(final Logger logger) {
            this.logger = logger;
        }

        @Override
        public void operationComplete(final ChannelFuture future) {
            if (!future.isSuccess()) {
                // SLF4J takes the trailing Throwable as the logged exception, not as a second
                // placeholder value.
                logger.warn("Write to [{}] failed.", future.channel().remoteAddress(), future.cause());
                future.channel().close();
            }
        }
    }
}

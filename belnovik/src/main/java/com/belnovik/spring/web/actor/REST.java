package com.belnovik.spring.web.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.dispatch.Recover;
import akka.pattern.AskTimeoutException;
import akka.pattern.Patterns;
import akka.util.Timeout;

import java.util.concurrent.TimeUnit;

import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;

import scala.concurrent.Future;

/**
 * Protocol of the {@link RestAgent}: REST queries, their results and failures.
 */
public interface REST {

    /**
     * A request that a {@link RestAgent} runs, with the type its response body is read as.
     */
    public static class RestQuery {
        public final RequestEntity<?> request;
        public final Class<?> responseType;

        public RestQuery(final RequestEntity<?> request, final Class<?> responseType) {
            this.request = request;
            this.responseType = responseType;
        }
    }

    public static final class RestResult {
        public final RestQuery query;
        public final ResponseEntity<?> response;

        public RestResult(final RestQuery query, final ResponseEntity<?> response) {
            this.query = query;
            this.response = response;
        }
    }

    public static class RestException extends Exception {
        public final RestQuery query;

        public RestException(final RestQuery query, final Throwable cause) {
            super(cause);
            this.query = query;
        }
    }

    /**
     * Every attempt to ask the message timed out.
     */
    public static class RetryTimeoutException extends Exception {
        public final Object message;

        public RetryTimeoutException(final Object message) {
            super("Timed out: " + message);
            this.message = message;
        }
    }

    public static final class RetryFuture {

        private RetryFuture() {
        }

        /**
         * Asks the target with the message, again after each time-out, attempts times in all.
         *
         * @return the answer, or a failure: {@link RetryTimeoutException} once every attempt has timed
         *         out, any other failure at once
         */
        public static Future<Object> create(final ActorRef target, final Object message, final int attempts,
                                            final ActorSystem system, final int timeoutMillis) {
            final Timeout timeout = Timeout.apply(timeoutMillis, TimeUnit.MILLISECONDS);
            return Patterns.ask(target, message, timeout).recoverWith(new Recover<Future<Object>>() {
                @Override
                public Future<Object> recover(final Throwable failure) throws Throwable {
                    if (!(failure instanceof AskTimeoutException)) {
                        throw failure;
                    }
                    if (attempts > 1) {
                        return create(target, message, attempts - 1, system, timeoutMillis);
                    }
                    throw new RetryTimeoutException(message);
                }
            }, system.dispatcher());
        }
    }
}

package com.belnovik.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Base of the message protocols: markers for the messages exchanged by actors and their models.
 */
public interface Protocol {

    /**
     * Marks a protocol type for serialization, with an optional tag.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public static @interface Protobuf {
        int tag() default 0;
    }

    /**
     * Marks a message field that may be null.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface Optional {
    }

    /**
     * A plain data message.
     */
    public static interface Message {
    }

    /**
     * A request for an action.
     */
    public static interface Act {
    }

    /**
     * A notification about the outcome of an action.
     */
    public static interface Feedback {
    }

    /**
     * Failure feedback, holding its cause.
     */
    public static class Error implements Feedback {
        public final Throwable cause;

        public Error(final Throwable cause) {
            this.cause = cause;
        }
    }

    /**
     * A model kept up to date from feedback.
     */
    public static interface Model {
        void update(Feedback feedback);
    }
}

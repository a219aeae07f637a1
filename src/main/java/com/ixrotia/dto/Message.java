package com.ixrotia.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A text message sent from one agent to another through the messaging system.
 *
 * <p>
 * The timestamp carries its own Jackson (de)serializer, so that a plain ObjectMapper, as the
 * messaging system uses, can write and read it back.
 *
 */
public class Message implements Serializable {
    private String from;
    private String to;
    private String message;

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime timestamp;

    /**
     * Leaves all four fields null, so toString prints null for each.
     */
    public Message() {
    }

    /**
     * Stamps the current local time with no zone, so stamps from machines in different zones do
     * not order correctly.
     */
    public Message(String from, String to, String message) {
        this(from, to, message, LocalDateTime.now());
    }

    public Message(String from, String to, String message, LocalDateTime timestamp) {
        this.from = from;
        this.to = to;
        this.message = message;
        this.timestamp = timestamp;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMessage() {
        return message;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString () {
        // Values are not escaped, so a quote inside the text makes the output ambiguous.
        return "Message{" +
                "from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", message='" + message + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}

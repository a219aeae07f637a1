/*
 * Connects an Artemis entity world to a ZeroMQ publish/subscribe channel at the configured server
 * URL. The constructor starts two background tasks. One subscribes and parses each incoming string
 * as a JSON Message. It queues every parsed message and hands any with a recipient to that
 * entity's AgentID. The other task binds the publisher socket that send() later writes to.
 * processSystem, run by the world, logs the queued messages under the same lock the receiver uses.
 */
package com.ixrotia.system;

import com.artemis.Aspect;
import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.utils.Bag;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrotia.components.AgentID;
import com.ixrotia.components.Room;
import com.ixrotia.config.MessagingConfig;
import com.ixrotia.dto.Message;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.SocketType;
import org.zeromq.ZMQ;

/**
 * System responsible for the messages transmission
 */
public class MessagingSystem extends EntitySystem {

    private static final Logger logger = LoggerFactory.getLogger(MessagingSystem.class);

    private ZMQ.Context publisherContext;
    private ZMQ.Socket publisherSocket;

    private ZMQ.Context receiverContext;
    private ZMQ.Socket receiverSocket;

    /**
     * Written by the receiver thread and read by processSystem on the world's thread, so every
     * access synchronizes on the bag itself.
     */
    private Bag<Message> processQueue;

    private MessagingConfig config;

    public MessagingSystem(MessagingConfig config) {
        // Entities must carry a Room component to match, though processSystem does not iterate
        // over matched entities.
        super(Aspect.all(Room.class));

        this.config = config;
        this.processQueue = new Bag<>();

        this.start();
    }

    public void start() {

        // One thread per task; the receive task blocks in its loop for as long as it runs, so the
        // publisher task needs its own thread.
        ExecutorService executor = Executors.newFixedThreadPool(2);

        // receive messages
        executor.execute(() -> {

            try {
                receiverContext = ZMQ.context(1);

                //  Socket to talk to server
                receiverSocket = receiverContext.socket(SocketType.SUB);

                receiverSocket.connect(this.config.getServerUrl());
                // Receives every published message, with no topic filtering.
                receiverSocket.subscribe(ZMQ.SUBSCRIPTION_ALL);

                ObjectMapper mapper = new ObjectMapper();

                // The loop ends only through an exception; a message that fails to parse is skipped.
                // The finally block then closes the socket and context.
                while (true) {

                    // Flag 0 makes recvStr block until a message arrives; surrounding whitespace
                    // is trimmed before JSON parsing.
                    String rawMessage = receiverSocket.recvStr(0).trim();
                    logger.info("Received message: {}", rawMessage);

                    Message parsedMessage;
                    try {
                        parsedMessage = mapper.readValue(rawMessage, Message.class);
                    } catch (JsonProcessingException e) {
                        logger.warn("Message skipped, not parsed: {}", rawMessage, e);
                        continue;
                    }
                    logger.info("Parsed message: {}", parsedMessage);

                    // Locked because processSystem may be iterating the bag at the same moment.
                    synchronized (processQueue) {
                        this.processQueue.add(parsedMessage);
                    }

                    // Messages without a recipient are only queued; those with one are also pushed
                    // to the agent.
                    if (null != parsedMessage.getTo()) {

                        String agent = parsedMessage.getTo();

                        AgentID recipient = findAgent(agent);
                        if (null != recipient) {
                            recipient.addMessage(parsedMessage);

                            logger.info("Message delivered to agent: {}", agent);
                        } else {
                            logger.warn("Unknown recipient agent: {}", agent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    receiverSocket.close();
                    receiverContext.term();
                    logger.info("All messages delivered.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // send messages
        executor.execute(() -> {

            // This task ends right after binding, leaving the socket open for send().
            publisherContext = ZMQ.context(1);

            publisherSocket = publisherContext.socket(SocketType.PUB);

            publisherSocket.bind(this.config.getServerUrl());
        });
    }

    /**
     * Reads the recipient as a decimal entity id, so "12" looks up entity 12, while "abc" or "-3"
     * gives null; an exception from the world lookup also becomes null, so callers only see found
     * or not found.
     */
    private AgentID findAgent(String agent) {
        int id;
        try {
            id = Integer.parseInt(agent);
        } catch (NumberFormatException e) {
            return null;
        }
        if (id < 0) {
            return null;
        }
        try {
            Entity entity = world.getEntity(id);
            if (null == entity) {
                return null;
            }
            return entity.getComponent(AgentID.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Each call makes a new mapper and publishes the JSON text. Any failure is printed and
     * swallowed, so callers get no signal that sending failed.
     */
    public void send(Message message) {
        try {
            ObjectMapper mapper = new ObjectMapper();

            String result = mapper.writeValueAsString(message);

            logger.info("Sending: {}", result);

            publisherSocket.send(result);

        } catch (JsonProcessingException exc) {
            exc.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void processSystem() {

        // Holds the lock for the whole pass, making the receiver wait to enqueue until logging
        // finishes.
        synchronized (processQueue) {
            Iterator<Message> it = processQueue.iterator();
            while(it.hasNext()) {
                Message message = it.next();
                logger.info("[process] {}", message.getMessage());
            }
        }

    }
}

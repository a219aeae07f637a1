/*
 * Exposes an agent simulation over HTTP: each endpoint hands off to a static synchronized method
 * that reads or changes one shared Artemis World. In that world every agent and every room is an
 * entity carrying an AgentID or Room component, addressed by its integer entity id written as a
 * string. /createWorld must run first, because all other methods dereference the world field it
 * sets. Plans are lists of Action stored on an agent, and executeAgentPlan turns them into room
 * membership changes or messages. Messages go through the MessagingSystem registered in the world
 * and are delivered during world.process() ticks, which sendMessageToAgent drives itself.
 */
package com.ixrotia.server;

import com.artemis.World;
import com.artemis.WorldConfigurationBuilder;
import com.artemis.link.EntityLinkManager;
import com.ixrotia.components.Action;
import com.ixrotia.components.AgentID;
import com.ixrotia.components.Plan;
import com.ixrotia.components.Room;
import com.ixrotia.config.MessagingConfig;
import com.ixrotia.dto.Message;
import com.ixrotia.system.MessagingSystem;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AgentController {

    // Create a Logger
    private static final Logger logger = LoggerFactory.getLogger(AgentController.class);

    /**
     * Set only by createWorld and shared by all request threads; access is serialised by the class
     * lock that every static synchronized method here takes. Calling createWorld again replaces
     * it, so entities of the earlier world can no longer be reached.
     */
    private static World world;

    @GetMapping("/createWorld")
    public String callCreateWorld() {
        // Blocks for at least half a second while the world is built and seeded; a failure ends
        // the JVM instead of returning an error.
        createWorld();
        return "World successfully created.";
    }

    /**
     * No HTTP method is given, so this mapping answers any verb; an empty name makes createAgent
     * generate one from the entity id.
     */
    @RequestMapping("/createAgent")
    public AgentID callCreateAgent(@RequestParam(value = "name") String name) {
        return createAgent(name);
    }

    @RequestMapping("/createRoom")
    public Room callCreateRoom(@RequestParam(value = "name") String name) {
        return createRoom(name);
    }

    /**
     * The path id must parse as an integer entity id, otherwise getAgent throws
     * NumberFormatException.
     */
    @GetMapping(value = "/agent/{id}")
    public AgentID callGetAgent(@PathVariable String id) {
        return getAgent(id);
    }

    @GetMapping(value = "/room/{id}")
    public Room callGetRoom(@PathVariable String id) {
        return getRoom(id);
    }

    @GetMapping(value = "/agent/messages/{id}")
    public List<Message> callGetAgentMessages (@PathVariable String id) {
        return getAgentMessages(id);
    }

    @GetMapping(value = "/agent/plan/{id}")
    public List<Action> callGetAgentPlan (@PathVariable String id) {
        return getAgentPlan(id);
    }

    /**
     * Spring binds agents from a comma-separated value or repeated parameters, e.g. agents=0,2
     * gives the list ["0", "2"].
     */
    @RequestMapping("/addAgentsToRoom")
    public Room callAddAgentsToRoom(@RequestParam(value = "room") String roomID,
                              @RequestParam(value = "agents") List<String> agents) {
        return addAgentsToRoom(roomID, agents);
    }

    @RequestMapping("/removeAgentsFromRoom")
    public Room callRemoveAgentsFromRoom(@RequestParam(value = "room") String roomID,
                                   @RequestParam(value = "agents") List<String> agents) {
        return removeAgentsFromRoom(roomID, agents);
    }

    /**
     * Jackson binds the JSON body to a Plan; action parameters typed as Object arrive as strings
     * or, for JSON objects, as maps, which executeAgentPlan converts back to Message.
     */
    @RequestMapping(value = "/agent/setActions",
            method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody AgentID callAddActionsToAgents (@RequestParam(value = "id") String agentID,
                                                  @RequestBody Plan actions) {
        return addActionsToAgents(agentID, actions);
    }

    /**
     * Runs over GET and reports action failures as status text rather than as an HTTP error.
     */
    @GetMapping(value = "/executePlan/{id}")
    public String callExecuteAgentPlan (@PathVariable String id) {
        return executeAgentPlan(id);
    }


    public static synchronized void createWorld() {
        try {
            logger.info("--------------------------------------------------");
            logger.info("-- GENESIS ---------------------------------------");
            logger.info("--------------------------------------------------");
            logger.info("[20%] Loading configuration...");
            final MessagingConfig messagingConfig = new MessagingConfig();

            logger.info("[40%] Creating systems...");
            // MessagingSystem is the only system added and takes its server URL from
            // MessagingConfig; EntityLinkManager is declared as a dependency of the configuration.
            final com.artemis.WorldConfiguration worldConfig = new WorldConfigurationBuilder()
                    .dependsOn(EntityLinkManager.class)
                    .with(new MessagingSystem(messagingConfig)).build();

            logger.info("[60%] Initializing world...");
            world = new World(worldConfig);

            logger.info("[80%] Spawning test entities...");
            createEntities();

            // Pauses half a second while still holding the class lock, so concurrent requests wait
            // until start-up finishes.
            Thread.sleep(500);

            logger.info("[100%] Started!");
            logger.info("--------------------------------------------------");
        } catch (final Exception e) {
            e.printStackTrace();
            // Exits with status -1 on any failure, so the server never keeps running with a
            // half-built world.
            System.exit(-1);
        }
    }

    /**
     * Seeds three agents and two rooms and must run after world is assigned. Only Agent1 gets a
     * plan: a move with parameter "4" and a message action built from "0", "4" and "test".
     */
    public static synchronized void createEntities() {
        final com.artemis.Entity entity1 = world.createEntity();
        // An agent's id is its entity id as a string, which every lookup below parses back with
        // new Integer.
        AgentID agentID1 = new AgentID(new Integer(entity1.getId()).toString(), "Agent1");

        // artificial test data
        Action action1 = new Action();
        action1.setActionType("move");
        action1.setActionParameter("4");

        Action action2 = new Action();
        Message message2 = new Message("0", "4", "test");
        action2.setActionType("message");
        action2.setActionParameter(message2);

        agentID1.addAction(action1);
        agentID1.addAction(action2);

        entity1.edit().add(agentID1);
        logger.info("New agent created: ID = {}, Name = {}", agentID1.getId(), agentID1.getName());

        final com.artemis.Entity entity2 = world.createEntity();
        AgentID agentID2 = new AgentID(new Integer(entity2.getId()).toString(), "Agent2");
        entity2.edit().add(agentID2);
        logger.info("New agent created: ID = {}, Name = {}", agentID2.getId(), agentID2.getName());

        final com.artemis.Entity entity3 = world.createEntity();
        AgentID agentID3 = new AgentID(new Integer(entity3.getId()).toString(), "Agent3");
        entity3.edit().add(agentID3);
        logger.info("New agent created: ID = {}, Name = {}", agentID3.getId(), agentID3.getName());

        final com.artemis.Entity roomEntity1 = world.createEntity();
        // Wrapping in ArrayList gives a resizable list instead of the fixed-size one Arrays.asList
        // returns.
        Room room1 = new Room(new Integer(roomEntity1.getId()).toString(), "Room 1", new ArrayList<>(Arrays.asList(agentID1, agentID2)));
        roomEntity1.edit().add(room1);
        logger.info("New room created: ID = {}, Name = {}", room1.getId(), room1.getName());

        final com.artemis.Entity roomEntity2 = world.createEntity();
        Room room2 = new Room(new Integer(roomEntity2.getId()).toString(), "Room 2", new ArrayList<>(Arrays.asList(agentID3)));
        roomEntity2.edit().add(room2);
        logger.info("New room created: ID = {}, Name = {}", room2.getId(), room2.getName());
    }

    public static synchronized AgentID createAgent(String name) {
        // Create agent entity
        final com.artemis.Entity entity = world.createEntity();
        // An empty name is replaced from the entity id, e.g. entity 7 becomes "Agent7"; a null
        // name is kept as null.
        if("".equals(name)) {
            name = "Agent" + entity.getId();
        }
        AgentID agent = new AgentID(new Integer(entity.getId()).toString(), name);
        entity.edit().add(agent);
        logger.info("New agent created: ID = {}, Name = {}", agent.getId(), agent.getName());
        return agent;
    }

    public static synchronized Room createRoom(String name) {
        // Create room entity
        final com.artemis.Entity roomEntity = world.createEntity();
        // Same naming rule as createAgent: entity 7 with an empty name becomes "Room7".
        if("".equals(name)) {
            name = "Room" + roomEntity.getId();
        }
        Room room = new Room(new Integer(roomEntity.getId()).toString(), name);
        roomEntity.edit().add(room);
        logger.info("New room created: ID = {}, Name = {}", room.getId(), room.getName());
        return room;
    }

    /**
     * The id is not checked to belong to an agent; any entity is asked for its AgentID component.
     */
    public static synchronized AgentID getAgent(String id) {
        // retrieving the entity
        com.artemis.Entity entityRetrieved = world.getEntity(new Integer(id));
        // retrieving the component from the entity
        AgentID agentID = entityRetrieved.getComponent(AgentID.class);
        return agentID;
    }

    /**
     * Same lookup as getAgent but for the Room component; a non-numeric id throws
     * NumberFormatException.
     */
    public static synchronized Room getRoom(String id) {
        // retrieving the entity
        com.artemis.Entity entityRetrieved = world.getEntity(new Integer(id));
        // retrieving the component from the entity
        Room room = entityRetrieved.getComponent(Room.class);
        return room;
    }

    /**
     * Adds the listed agents in order and returns the Room fetched at the start. A bad agent id
     * throws out of the loop, leaving the agents added before it in the room.
     */
    public static synchronized Room addAgentsToRoom(String roomID, List<String> agents) {
        Room room = world.getEntity(new Integer(roomID)).getComponent(Room.class);

        logger.info("Room ID:{}, Name:{} retrieved", room.getId(), room.getName());
        for(String agent : agents) { // for each agent passed as parameter
            logger.info("Trying to add agent with ID: {} to room: {}", agent, room.getName());

            // retrieving the entity
            com.artemis.Entity entityRetrieved = world.getEntity(new Integer(agent));
            // retrieving the component from the entity
            AgentID agentID = entityRetrieved.getComponent(AgentID.class);

            logger.info("Agent ID:{}, Name:{} retrieved", agentID.getId(), agentID.getName());

            // The room entity is looked up again by id for each addition.
            world.getEntity(new Integer(roomID)).edit().getEntity()
                    .getComponent(Room.class).addAgent(agentID);

            logger.info("Agent {} added to room: {}", agentID.getName(), room.getName());
        }
        // The membership logged here is read back from the world after all additions.
        logger.info("Agents currently in the room:");
        List<AgentID> roomAgents = world.getEntity(new Integer(roomID))
                .getComponent(Room.class).getAgents();
        for(AgentID agentID : roomAgents) { // for each agent in the room
            logger.info("Agent {} is in room {}.", agentID.getName(), room.getName());
        }
        // returns the room with the agent added
        return room;
    }

    /**
     * Single-agent form of addAgentsToRoom, used by move actions in executeAgentPlan; it returns
     * nothing and throws on an unknown or non-numeric id.
     */
    public static synchronized void addAgentToRoom(String roomID, String agent) {
        Room room = world.getEntity(new Integer(roomID)).getComponent(Room.class);

            logger.info("Room ID:{}, Name:{} retrieved", room.getId(), room.getName());
            logger.info("Trying to add agent with ID: {} to room: {}", agent, room.getName());

            // retrieving the entity
            com.artemis.Entity entityRetrieved = world.getEntity(new Integer(agent));
            // retrieving the component from the entity
            AgentID agentID = entityRetrieved.getComponent(AgentID.class);

            logger.info("Agent ID:{}, Name:{} retrieved", agentID.getId(), agentID.getName());

            world.getEntity(new Integer(roomID)).edit().getEntity()
                    .getComponent(Room.class).addAgent(agentID);

            logger.info("Agent {} added to room: {}", agentID.getName(), room.getName());

        logger.info("Agents currently in the room:");
        List<AgentID> roomAgents = world.getEntity(new Integer(roomID))
                .getComponent(Room.class).getAgents();
        for(AgentID agentTmp : roomAgents) { // for each agent in the room
            logger.info("Agent {} is in room {}.", agentTmp.getName(), room.getName());
        }
    }

    /**
     * Removes the listed agents in order and returns the Room fetched at the start; a bad id stops
     * the loop with earlier removals already applied.
     */
    public static synchronized Room removeAgentsFromRoom(String roomID, List<String> agents) {
        Room room = world.getEntity(new Integer(roomID)).getComponent(Room.class);

        logger.info("Room ID:{}, Name:{} retrieved", room.getId(), room.getName());
        for(String agent : agents) { // for each agent passed as parameter
            logger.info("Trying to remove agent with ID: {} from room: {}", agent, room.getName());

            // retrieving the entity
            com.artemis.Entity entityRetrieved = world.getEntity(new Integer(agent));
            // retrieving the component from the entity
            AgentID agentID = entityRetrieved.getComponent(AgentID.class);

            logger.info("Agent ID:{}, Name:{} retrieved", agentID.getId(), agentID.getName());

            world.getEntity(new Integer(roomID)).edit().getEntity()
                    .getComponent(Room.class).removeAgent(agentID);

        }
        logger.info("Agents currently in the room:");
        List<AgentID> roomAgents = world.getEntity(new Integer(roomID))
                .getComponent(Room.class).getAgents();
        for(AgentID agentID : roomAgents) { // for each agent in the room
            logger.info("Agent {} is in room {}.", agentID.getName(), room.getName());
        }
        // returns the room with the agent removed
        return room;
    }

    /**
     * Single-agent form of removeAgentsFromRoom, used by leave actions in executeAgentPlan.
     */
    public static synchronized void removeAgentFromRoom(String roomID, String agent) {
        Room room = world.getEntity(new Integer(roomID)).getComponent(Room.class);

            logger.info("Room ID:{}, Name:{} retrieved", room.getId(), room.getName());
            logger.info("Trying to remove agent with ID: {} from room: {}", agent, room.getName());

            // retrieving the entity
            com.artemis.Entity entityRetrieved = world.getEntity(new Integer(agent));
            // retrieving the component from the entity
            AgentID agentID = entityRetrieved.getComponent(AgentID.class);

            logger.info("Agent ID:{}, Name:{} retrieved", agentID.getId(), agentID.getName());

            world.getEntity(new Integer(roomID)).edit().getEntity()
                    .getComponent(Room.class).removeAgent(agentID);
            
        logger.info("Agents currently in the room:");
        List<AgentID> roomAgents = world.getEntity(new Integer(roomID))
                .getComponent(Room.class).getAgents();
        for(AgentID agentTmp : roomAgents) { // for each agent in the room
            logger.info("Agent {} is in room {}.", agentTmp.getName(), room.getName());
        }
    }

    /**
     * Both agents are resolved first, so an unknown sender or receiver fails before anything is
     * sent. Any failure, interruption of the sleeps included, is rethrown as IllegalStateException
     * naming both ids, with the original exception as cause.
     */
    public static synchronized void sendMessageToAgent(String agentFrom, String agentTo, String messagePayload) {
        try {
            // retrieving the agent with ID: agentFrom
            com.artemis.Entity entityRetrieved = world.getEntity(new Integer(agentFrom));
            // retrieving the component from the entity
            AgentID agentIDFrom = entityRetrieved.getComponent(AgentID.class);

            // retrieving the agent with ID: agentTo
            entityRetrieved = world.getEntity(new Integer(agentTo));
            // retrieving the component from the entity
            AgentID agentIDTo = entityRetrieved.getComponent(AgentID.class);

            logger.info("Sending message from agent: {}, to agent: {}", agentIDFrom.getName(), agentIDTo.getName());

            // send the message to the target agent through the messaging system
            final MessagingSystem messagingSystem = world.getSystem(MessagingSystem.class);
            messagingSystem.send(new Message(agentIDFrom.getId(), agentIDTo.getId(), messagePayload));

            // let's process the world couple times to get the message sent!
            logger.info("Processing (no messages yet)");
            // Three process ticks with 500 ms pauses between them follow the send, so each call
            // holds the class lock for at least a second.
            world.process();

            logger.info("Waiting\n");
            Thread.sleep(500);

            logger.info("Processing (should have received the message)");
            world.process();

            logger.info("Waiting\n");
            Thread.sleep(500);

            logger.info("Processing");
            world.process();

            logger.info("Message delivered to agent: {}.", agentIDTo.getName());

            // Logs every message in the receiver's list, older ones included, not only the one
            // sent here.
            if(agentIDTo.getMessages().size() > 0){
                for(Message message: agentIDTo.getMessages()){
                    logger.info("Agent {} received the following message at {}: {}", agentIDTo.getName(), message.getTimestamp(), message.getMessage());
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Message from agent " + agentFrom + " to agent " + agentTo + " not sent", e);
        }
    }

    /**
     * No process tick runs here, so only messages already handled by earlier ticks can appear.
     */
    public static synchronized List<Message> getAgentMessages (String agent) {
        // retrieving the agent with ID: agent
        com.artemis.Entity entityRetrieved = world.getEntity(new Integer(agent));
        // retrieving the component from the entity
        AgentID agentID = entityRetrieved.getComponent(AgentID.class);
        return agentID.getMessages();
    }

    public static synchronized List<Action> getAgentPlan (String agent) {
        // retrieving the agent with ID: agent
        com.artemis.Entity entityRetrieved = world.getEntity(new Integer(agent));
        // retrieving the component from the entity
        AgentID agentID = entityRetrieved.getComponent(AgentID.class);
        return agentID.getActions();
    }

    /**
     * Appends each action of the plan in order through addAction; existing actions are not cleared
     * here.
     */
    public static synchronized AgentID addActionsToAgents(String agentID, Plan actions) {
        // retrieving the agent with ID: agentID
        AgentID agent = world.getEntity(new Integer(agentID)).getComponent(AgentID.class);

        logger.info("Agent ID:{}, Name:{} retrieved", agent.getId(), agent.getName());
        for(Action action : actions.getActions()) { // for each action in the plan
            world.getEntity(new Integer(agentID))
                    .edit().getEntity()
                    .getComponent(AgentID.class).addAction(action);
        }
        logger.info("Actions added to agent: {}", agent.getId());
        // returns the agent with the actions added
        return agent;
    }

    /**
     * The agent lookup sits outside the try, so an unknown or non-numeric id escapes as an
     * exception instead of the error text. Actions run in list order and are not removed here, so
     * a second call repeats them. An exception ends the loop with earlier actions already applied.
     */
    public static synchronized String executeAgentPlan (String agent) {
        // retrieving the agent with ID: agent
        AgentID agentID = world.getEntity(new Integer(agent)).getComponent(AgentID.class);

        try {
            List<Action> actions = agentID.getActions();

            // A null or empty action list returns this text without touching the world.
            if(null == actions || actions.isEmpty()) {
                return "This agent has no actions defined";
            }

            for (Action action : actions) {  // for each action in the plan
                // A null action type throws here and ends the plan through the catch.
                if (action.getActionType().equals("message")) { // if the action is a message
                    final Object messageReceived = action.getActionParameter();
                    Message message;
                    // A parameter whose string form starts with "Message" is cast to Message.
                    // Anything else, such as the map Jackson builds from JSON, is read as a Map
                    // with keys from, to, message and timestamp. A missing key or a timestamp not
                    // in ISO date-time form throws.
                    if(messageReceived.toString().startsWith("Message")) {
                        message = (Message) messageReceived;
                    } else {  // if the action parameter received is not a Message instance
                        Map messageReceivedMap = (Map) action.getActionParameter();
                        // converting to a Map and then mapping to an instance of Message
                        message = new Message(messageReceivedMap.get("from").toString(),
                                messageReceivedMap.get("to").toString(),
                                messageReceivedMap.get("message").toString(),
                                LocalDateTime.parse(messageReceivedMap.get("timestamp").toString(), DateTimeFormatter.ISO_DATE_TIME));

                    }
                    logger.info("Action found: message from Agent ID: {} to Room ID: {}", message.getFrom(), message.getTo());

                    // retrieving the room attached to message.getTo()
                    Room room = world.getEntity(new Integer(message.getTo()))
                            .getComponent(Room.class);
                    if(null != room && room.getAgents().size() > 0) { // if the room is not empty
                        logger.info("Room found: ID {}", room.getId());
                        logger.info("Agents in the room: {}", room.getAgents().size());
                        // for each agent in the room, send the message
                        List<AgentID> agents = room.getAgents();

                        // Each recipient costs one sendMessageToAgent call with three ticks and
                        // about a second of sleep, e.g. a room of three agents takes about three
                        // seconds. The sender gets a copy if it is in the room.
                        for (AgentID agentTemp : agents) {
                            sendMessageToAgent(message.getFrom(), agentTemp.getId(), message.getMessage());
                        }
                    }
                } else if (action.getActionType().equals("move")) {
                    // getting the room to move the agent to
                    String roomID = (String)action.getActionParameter();
                    // moving the agent to the room
                    addAgentToRoom(roomID, agentID.getId());
                } else if (action.getActionType().equals("leave")) {
                    // getting the room to move the agent out of
                    String roomID = (String)action.getActionParameter();
                    // moving the agent out of the room
                    removeAgentFromRoom(roomID, agentID.getId());
                } else {
                    // Unknown types are only logged, and the loop goes on to the next action.
                    logger.info("Action type not understood: {}", action.getActionType());
                }
            }
            // at the end of all the actions return a success message
            return "Actions executed successfully";
        } catch (Exception e) {
            // getMessage() can be null, e.g. for a NullPointerException, giving text that ends in
            // "null".
            return "Error while processing actions: " + e.getMessage();
        }
    }
}

/*
 * Drives the agent and room HTTP endpoints through MockMvc against one shared world created before
 * the first test. Small helpers send GET requests, read the "id" field of a JSON reply, post a
 * plan of actions and build the JSON of a message action. Most tests then create fresh agents and
 * rooms, link them, run plans and check the JSON the endpoints return. A few tests read the agents
 * and rooms that world creation made (agent 0 and 2, rooms 3 and 4), so they rely on those ids.
 */
package com.ixrotia.server;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The world is static and binds its messaging address, so it is created once, on a free port; each
 * test makes its own agents and rooms.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AgentControllerTest {

    /**
     * Static because JUnit makes a new instance for each test; an instance field would reset and
     * the world would be created again every time.
     */
    private static boolean worldCreated;

    @Autowired
    private MockMvc mvc;

    @BeforeEach
    void createWorldOnce() throws Exception {
        if (!worldCreated) {
            // Binding port 0 lets the operating system pick a free port, and closing the socket at
            // once releases it. The property has to be set before /createWorld runs so the world
            // binds its messaging address to that port.
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty("messaging.url", "tcp://localhost:" + free.getLocalPort());
            }
            mvc.perform(get("/createWorld")).andExpect(content().string("World successfully created."));
            // Set only after the expected reply matched; if the check throws, the flag stays false
            // and the next test tries again.
            worldCreated = true;
        }
    }

    /**
     * Returns the raw body without checking the status, so callers get whatever text the endpoint
     * writes, error text included.
     */
    private String call(String url) throws Exception {
        return mvc.perform(get(url)).andReturn().getResponse().getContentAsString();
    }

    private String id(String json) {
        // The generic result is inferred as String here, so a reply whose id is a JSON number
        // would fail the cast at the call site.
        return JsonPath.read(json, "$.id");
    }

    private void setPlan(String agent, String actions) throws Exception {
        // The caller passes comma-joined action objects, which are wrapped in {"actions":[...]};
        // the reply is not checked.
        mvc.perform(post("/agent/setActions").param("id", agent)
                .contentType(MediaType.APPLICATION_JSON).content("{\"actions\":[" + actions + "]}"));
    }

    private String message(String from, String to, String text) {
        // Values are pasted in without escaping, so they must not contain quotes or backslashes;
        // the timestamp is fixed ISO text.
        return "{\"actionType\":\"message\",\"actionParameter\":{\"from\":\"" + from + "\",\"to\":\"" + to
                + "\",\"message\":\"" + text + "\",\"timestamp\":\"2026-12-12T10:00:00\"}}";
    }

    @Test
    void createWorldSpawnsThreeAgentsInTwoRooms() throws Exception {
        // contains checks order as well as members: Room 1 must list Agent1 before Agent2.
        mvc.perform(get("/room/3"))
                .andExpect(jsonPath("$.name").value("Room 1"))
                .andExpect(jsonPath("$.agents[*].name", contains("Agent1", "Agent2")));
        mvc.perform(get("/room/4"))
                .andExpect(jsonPath("$.name").value("Room 2"))
                .andExpect(jsonPath("$.agents[0].id").value("2"));
    }

    @Test
    void createAgentNamesItOrGivesItsId() throws Exception {
        mvc.perform(get("/createAgent").param("name", "Bob"))
                .andExpect(jsonPath("$.name").value("Bob"))
                .andExpect(jsonPath("$.actions", hasSize(0)))
                .andExpect(jsonPath("$.messages", hasSize(0)));
        // An empty name makes the endpoint name the agent "Agent" followed by its own id, as the
        // next check expects.
        String unnamed = call("/createAgent?name=");
        mvc.perform(get("/agent/{id}", id(unnamed))).andExpect(jsonPath("$.name").value("Agent" + id(unnamed)));

        ExecutorService pool = Executors.newFixedThreadPool(8);
        // 400 concurrent creates on 8 threads; gathering the ids into a set and expecting 400
        // entries checks that no id is handed out twice under contention. get() rethrows any
        // failed request.
        List<Future<String>> created = pool.invokeAll(Collections.nCopies(400, () -> call("/createAgent?name=Par")));
        pool.shutdown();
        Set<String> ids = new HashSet<>();
        for (Future<String> agent : created) {
            ids.add(id(agent.get()));
        }
        assertEquals(400, ids.size());
    }

    @Test
    void createRoomNamesItOrGivesItsId() throws Exception {
        String hall = call("/createRoom?name=Hall");
        mvc.perform(get("/room/{id}", id(hall)))
                .andExpect(jsonPath("$.name").value("Hall"))
                .andExpect(jsonPath("$.agents", hasSize(0)));
        // As with agents, an empty name yields "Room" followed by the room's id.
        String unnamed = call("/createRoom?name=");
        mvc.perform(get("/room/{id}", id(unnamed))).andExpect(jsonPath("$.name").value("Room" + id(unnamed)));
    }

    @Test
    void addsAndRemovesAgentsOfARoom() throws Exception {
        String room = id(call("/createRoom?name=Hall"));
        String bob = id(call("/createAgent?name=Bob"));
        String ann = id(call("/createAgent?name=Ann"));
        // Agents are expected in the order given in the comma-separated list, and removal keeps
        // the order of those left.
        mvc.perform(get("/addAgentsToRoom").param("room", room).param("agents", bob + "," + ann))
                .andExpect(jsonPath("$.agents[*].id", contains(bob, ann)));
        mvc.perform(get("/removeAgentsFromRoom").param("room", room).param("agents", bob))
                .andExpect(jsonPath("$.agents[*].id", contains(ann)));
    }

    @Test
    void setActionsAddsThePlanToTheAgent() throws Exception {
        String bob = id(call("/createAgent?name=Bob"));
        mvc.perform(post("/agent/setActions").param("id", bob).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"actions\":[{\"actionType\":\"move\",\"actionParameter\":\"8\"},{\"actionType\":\"wait\"}]}"))
                .andExpect(jsonPath("$.id").value(bob))
                .andExpect(jsonPath("$.actions[0].actionType").value("move"))
                .andExpect(jsonPath("$.actions[0].actionParameter").value("8"))
                .andExpect(jsonPath("$.actions[1].actionType").value("wait"));
    }

    @Test
    void readsAPlanWithItsMessageTimestampAsIsoText() throws Exception {
        // Agent 0's plan from world creation holds a move and then a message; its timestamp must
        // come back as ISO text, not a numeric array.
        mvc.perform(get("/agent/plan/0"))
                .andExpect(jsonPath("$[*].actionType", contains("move", "message")))
                .andExpect(jsonPath("$[1].actionParameter.message").value("test"))
                .andExpect(jsonPath("$[1].actionParameter.timestamp").value(matchesPattern("\\d{4}-\\d\\d-\\d\\dT.*")));
    }

    @Test
    void executePlanMovesLeavesAndSkipsUnknownActions() throws Exception {
        String from = id(call("/createRoom?name=From"));
        String to = id(call("/createRoom?name=To"));
        String bob = id(call("/createAgent?name=Bob"));
        call("/addAgentsToRoom?room=" + from + "&agents=" + bob);
        // A message addressed to an agent id rather than a room, a move to the second room, an
        // unknown "dance" type and a leave of the first room. The success reply and the final
        // rooms show the unknown type is skipped and the remaining steps still run.
        setPlan(bob, message(bob, bob, "to an agent, not a room") + ","
                + "{\"actionType\":\"move\",\"actionParameter\":\"" + to + "\"},"
                + "{\"actionType\":\"dance\",\"actionParameter\":\"x\"},"
                + "{\"actionType\":\"leave\",\"actionParameter\":\"" + from + "\"}");
        mvc.perform(get("/executePlan/{id}", bob)).andExpect(content().string("Actions executed successfully"));
        mvc.perform(get("/room/{id}", to)).andExpect(jsonPath("$.agents[*].id", contains(bob)));
        mvc.perform(get("/room/{id}", from)).andExpect(jsonPath("$.agents", hasSize(0)));

        String idle = id(call("/createAgent?name=Idle"));
        // An empty plan gets its own reply rather than the success text.
        mvc.perform(get("/executePlan/{id}", idle)).andExpect(content().string("This agent has no actions defined"));

        // The sender id is one this test never creates; only the prefix of the error reply is
        // fixed, so the detail after it may vary.
        setPlan(idle, message("99999", to, "from nobody"));
        mvc.perform(get("/executePlan/{id}", idle)).andExpect(content().string(startsWith("Error while processing actions")));
    }

    @Test
    void worldPlanMessagesEveryAgentOfTheRoom() throws Exception {
        // Expects agent 2 to hold one message from agent 0 with text "test", and agent 0 one
        // message addressed to "0".
        mvc.perform(get("/executePlan/0")).andExpect(content().string("Actions executed successfully"));
        mvc.perform(get("/agent/messages/2"))
                .andExpect(jsonPath("$", hasSize(1)))
                .andExpect(jsonPath("$[0].from").value("0"))
                .andExpect(jsonPath("$[0].message").value("test"));
        mvc.perform(get("/agent/messages/0")).andExpect(jsonPath("$[*].to", contains("0")));
    }

    @Test
    void jsonMessageActionReachesBothAgentsOfTheRoom() throws Exception {
        String room = id(call("/createRoom?name=Lobby"));
        String ann = id(call("/createAgent?name=Ann"));
        String cy = id(call("/createAgent?name=Cy"));
        call("/addAgentsToRoom?room=" + room + "&agents=" + ann + "," + cy);
        // Addressed to the room id, the message reaches both agents, the sender included; the
        // non-ASCII text checks that it survives serialization unchanged.
        setPlan(ann, message(ann, room, "héllo"));
        mvc.perform(get("/executePlan/{id}", ann)).andExpect(content().string("Actions executed successfully"));
        for (String agent : new String[] {ann, cy}) {
            mvc.perform(get("/agent/messages/{id}", agent))
                    .andExpect(jsonPath("$[*].message", contains("héllo")))
                    .andExpect(jsonPath("$[0].from").value(ann));
        }
    }
}

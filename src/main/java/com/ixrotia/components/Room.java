package com.ixrotia.components;

import com.artemis.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a room, a place that holds agents.
 *
 * <p>
 * This class is a component that can be attached to the entities of the system.
 *
 */
public class Room extends Component implements Serializable {
    private String id;
    private String name;
    private List<AgentID> agents;

    public Room() {
        this("", "");
    }

    public Room(String id, String name) {
        this(id, name, new ArrayList<>());
    }

    /**
     * Shares the given list with the caller; a null list makes addAgent and removeAgent throw.
     */
    public Room(String id, String name, List<AgentID> agents) {
        this.id = id;
        this.name = name;
        this.agents = agents;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<AgentID> getAgents() {
        return agents;
    }

    /**
     * No duplicate check: the same agent can be listed twice.
     */
    public void addAgent(AgentID agent) {
        this.agents.add(agent);
    }

    /**
     * Removes only the first equal element; does nothing if none is.
     */
    public void removeAgent(AgentID agent) {
        this.agents.remove(agent);
    }
}

package com.ixrotia.components;

import com.artemis.Component;
import com.ixrotia.dto.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Identifies an agent of the system, with its plan of actions and the messages it received.
 *
 * <p>
 * This class is a component that can be attached to the entities of the system.
 *
 */
public class AgentID extends Component implements Serializable {
    private String id;
    private String name;
    /**
     * Unlike messages, this list is not safe to change while another thread reads it.
     */
    private List<Action> actions = new ArrayList<>();
    // filled by the receive thread of the messaging system
    private List<Message> messages = new CopyOnWriteArrayList<>();

    public AgentID() {
        this("", "");
    }

    public AgentID(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns null only if set so; both constructors pass the id through unchanged.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so adding to it changes this component.
     */
    public List<Action> getActions() {
        return actions;
    }

    public void addAction(Action action) {
        this.actions.add(action);
    }

    /**
     * A loop over this list sees a snapshot; messages received during it are not seen.
     */
    public List<Message> getMessages() {
        return messages;
    }

    public void addMessage(Message message) {
        this.messages.add(message);
    }
}

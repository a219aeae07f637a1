package com.ixrotia.components;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A plan: the list of actions given to an agent.
 */
public class Plan implements Serializable {
    private List<Action> actions = new ArrayList<>();

    public List<Action> getActions() {
        return actions;
    }

    /**
     * Keeps the caller's list, not a copy, so later changes to it show here.
     */
    public void setActions(List<Action> actions) {
        this.actions = actions;
    }
}

/*
 * Stores one plan step as a type string plus an untyped parameter, and is attached to entities as
 * an Artemis component. Jackson output drops null fields, so an action with no parameter is
 * written with its type only. equals and toString each branch on whether the parameter is a
 * String, a Message or anything else.
 */
package com.ixrotia.components;

import com.artemis.Component;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixrotia.dto.Message;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents a generic action that can be performed by any agent in the system.
 *
 * <p>
 * This class is a component that can be attached to the entities of the system.
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Action extends Component implements Serializable {
    private String actionType;
    private Object actionParameter;

    public Action() {
        // A default action has an empty type and a null parameter, which equals below treats as
        // unequal to every other instance.
        this.actionType = "";
        this.actionParameter = null;
    }

    public Action(String actionType, Object actionParameter) {
        this.actionType = actionType;
        this.actionParameter = actionParameter;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public Object getActionParameter() {
        return actionParameter;
    }

    public void setActionParameter(Object actionParameter) {
        this.actionParameter = actionParameter;
    }

    @Override
    public boolean equals (Object other) {
        if(this == other) return true;

        if (other == null || getClass() != other.getClass()) return false;

        Action otherAction = (Action)other;

        // Equality is only decided when the other action's parameter is a String or a Message. For
        // any other parameter, null included, two distinct instances are unequal even when their
        // fields match.
        if(otherAction.actionParameter instanceof String) {
            return Objects.equals(this.actionType, otherAction.actionType) &&
                    Objects.equals(this.actionParameter, otherAction.actionParameter);
        } else if (otherAction.actionParameter instanceof Message) {
            return Objects.equals(this.actionType, otherAction.actionType) &&
                    Objects.equals(this.actionParameter, otherAction.actionParameter);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode () {
        // Both fields are hashed whatever the parameter type, so actions that equals accepts
        // always share a hash.
        return Objects.hash(actionType, actionParameter);
    }

    @Override
    public String toString () {
        if(this.actionParameter instanceof String) {
            return "Action{" +
                    "actionType='" + actionType + '\'' +
                    ", actionParameter='" + actionParameter + '\'' +
                    '}';
        } else if (this.actionParameter instanceof Message) {
            // A Message parameter is printed with a "Message" prefix in front of its own toString.
            return "Action{" +
                    "actionType='" + actionType + '\'' +
                    ", actionParameter='" + "Message" + actionParameter.toString() + '\'' +
                    '}';
        } else {
            // Any other parameter, such as a map or null, is left out of the text entirely.
            return "Action{" +
                    "actionType='" + actionType + '\'' +
                    ", actionParameter=' not recognized " + '\'' +
                    '}';
        }
    }
}

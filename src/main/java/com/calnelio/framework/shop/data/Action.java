/*
 * Pairs an action name with its data string and an optional display title, which can also be set
 * after construction.
 */
package com.calnelio.framework.shop.data;

import java.io.Serializable;

/**
 * What a banner, menu button or push asks the app to do: a name such as openCategory and its
 * data. Serializable only (it travels as an Intent extra).
 */
public class Action implements Serializable {
    private static final long serialVersionUID = 1L;

    private String actionName;
    private String actionData;
    private String actionTitle;
    private String actionId;

    public Action(String actionName, String actionData) {
        // The two-argument form leaves the title null.
        this(actionName, actionData, null);
    }

    public Action(String actionName, String actionData, String actionTitle) {
        this.actionName = actionName;
        this.actionData = actionData;
        this.actionTitle = actionTitle;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionData() {
        return actionData;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    /**
     * The title is the only field that can change after construction; the name and data are fixed.
     */
    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public String getActionId() {
        return actionId;
    }
}

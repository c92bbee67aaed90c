/*
 * An open invitation: its id, the invited address and its list of teams, all filled through
 * setters.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;
import java.util.List;

/**
 * An invitation to the organization that is still open.
 */
public class Invite implements Serializable {

    String id;
    String invitedEmail;
    /**
     * Holds the list reference passed in, not a copy.
     */
    List<String> teams;

    public void setId(String id) {
        this.id = id;
    }

    public void setInvitedEmail(String invitedEmail) {
        this.invitedEmail = invitedEmail;
    }

    public void setTeams(List<String> teams) {
        this.teams = teams;
    }
}

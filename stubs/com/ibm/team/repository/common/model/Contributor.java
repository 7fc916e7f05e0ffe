// Stand-in for the team repository server's contributor item (the server cannot be had here).
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;

public class Contributor extends Item implements IContributor {

    private String name;
    private String userId;
    private String emailAddress;
    private boolean archived;
    private IItemHandle details;

    public Contributor() {
        super(IContributor.ITEM_TYPE);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void unsetName() {
        this.name = null;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void unsetEmailAddress() {
        this.emailAddress = null;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public IItemHandle getDetails() {
        return details;
    }

    public void setDetails(IItemHandle details) {
        this.details = details;
    }
}

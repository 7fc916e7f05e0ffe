// Stand-in host: the team repository server's own contributor service, over the in-memory items.
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.InvalidContributorNameException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Contributors implements IContributorService {

    private final ItemStore store;
    private final IServerDescriptionService description;

    public Contributors(ItemStore store, IServerDescriptionService description) {
        this.store = store;
        this.description = description;
    }

    public String getURIForContributor(IContributorHandle contributor) throws TeamRepositoryException {
        IContributor state = (IContributor) store.fetchItem(contributor, IRepositoryItemService.COMPLETE);
        if (state == null)
            throw new TeamRepositoryException("Unknown contributor"); //$NON-NLS-1$
        return getURIForUserId(state.getUserId());
    }

    /** The public repository URL, users/ and the URL-encoded user id. */
    public String getURIForUserId(String userId) {
        return description.getPublicUriRoot() + "/users/" + URLEncoder.encode(userId, StandardCharsets.UTF_8).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public IContributor saveContributor(IContributor contributor) throws TeamRepositoryException {
        if (contributor.getUserId() == null || contributor.getUserId().isEmpty())
            throw new InvalidContributorNameException("A user id must not be empty"); //$NON-NLS-1$
        if (store.fetchItem(contributor, IRepositoryItemService.COMPLETE) == null) {
            String userId = contributor.getUserId();
            if (!userId.equals(URLEncoder.encode(userId, StandardCharsets.UTF_8)))
                throw new InvalidContributorNameException("A user id must not change when URL-encoded: " + userId); //$NON-NLS-1$
            if (findByUserId(userId) != null)
                throw new InvalidContributorNameException("The user id is taken: " + userId); //$NON-NLS-1$
        }
        return (IContributor) store.saveItem(contributor);
    }

    /** The current contributor with that user id, or null. */
    public IContributor findByUserId(String userId) {
        // A lookup scans copies of every current contributor in the ItemStore. User ids are
        // compared case-sensitively, which matches what isCaseSensitiveLoginSupported reports.
        for (IItem item : store.current(IContributor.ITEM_TYPE)) {
            if (userId.equals(((IContributor) item).getUserId()))
                return (IContributor) item;
        }
        return null;
    }

    /** Saves the details and links them from a new state of the contributor. */
    public IContributorDetails setContributorDetails(IContributorHandle contributor, IContributorDetails details) throws TeamRepositoryException {
        IContributorDetails saved = (IContributorDetails) store.saveItem(details);
        Contributor state = (Contributor) store.fetchItem(contributor, IRepositoryItemService.COMPLETE).getWorkingCopy();
        state.setDetails(saved);
        store.saveItem(state);
        return saved;
    }

    public boolean isCaseSensitiveLoginSupported() {
        return true;
    }
}

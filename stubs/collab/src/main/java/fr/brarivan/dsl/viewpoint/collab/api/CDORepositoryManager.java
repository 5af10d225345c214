// Stand-in for the collab library's repository manager: who else is connected to a repository.
package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.session.remote.CDORemoteSession;

public class CDORepositoryManager {

    private final CDOSession session;

    public CDORepositoryManager(CDOSession session) {
        this.session = session;
    }

    /**
     * @return the users of the other sessions open on the repository, or the no-connected-users message
     */
    public String getConnectedUsers() {
        String users = Arrays.stream(session.getRemoteSessionManager().getElements()).map(CDORemoteSession::getUserID).distinct()
                .collect(Collectors.joining(", ")); //$NON-NLS-1$
        return users.isEmpty() ? Messages.CDORepositoryManager_noConnectedUsersMessage : users;
    }
}

// Stand-in for the collab library's registry of repository managers, one a session.
package fr.brarivan.dsl.viewpoint.collab.api;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.emf.cdo.session.CDOSession;

public final class CDORepositoryManagerRegistry {

    private static final Map<CDOSession, CDORepositoryManager> MANAGERS = new WeakHashMap<>();

    private CDORepositoryManagerRegistry() {
    }

    public static synchronized CDORepositoryManager getRepositoryManager(CDOSession session) {
        return MANAGERS.computeIfAbsent(session, CDORepositoryManager::new);
    }
}

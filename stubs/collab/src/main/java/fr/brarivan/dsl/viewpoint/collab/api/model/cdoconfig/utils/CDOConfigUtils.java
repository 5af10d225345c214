// Stand-in for the collab configuration utilities the maintenance application calls.
package fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

public final class CDOConfigUtils {

    private CDOConfigUtils() {
    }

    public static RepositoryConfig createRepositoryConfig(String hostname, String port, String repositoryName, ConnectionType connectionType) {
        return new RepositoryConfig(hostname, port, repositoryName, connectionType);
    }
}

// Stand-in for the collab library's authentication manager: gives the credentials for a repository.
package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.net4j.util.security.IPasswordCredentials;

public interface CDOAuthenticationManager {

    void setRepositoryConfig(RepositoryConfig repositoryConfig);

    /**
     * @return the credentials for the repository, or null when none are known
     */
    IPasswordCredentials getCredentials();
}

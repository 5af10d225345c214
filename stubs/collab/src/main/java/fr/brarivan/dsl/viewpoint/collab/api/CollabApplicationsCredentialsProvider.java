// Stand-in for the credentials provider of the collab applications. It reads Eclipse secure storage: the node
// fr.brarivan.dsl.viewpoint.collab/<connection type literal>/<host>:<port>/<repository name> holds one entry a user,
// whose key is the login and whose value is the password. A run points at a keyring file and its master password
// with the Eclipse options -eclipse.keyring FILE and -eclipse.password FILE, so that no prompt is needed.
package fr.brarivan.dsl.viewpoint.collab.api;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.PasswordCredentials;

public class CollabApplicationsCredentialsProvider implements CDOAuthenticationManager {

    private final String login;

    private RepositoryConfig repositoryConfig;

    /**
     * @param login
     *            the login whose password is looked for; any stored login when empty
     */
    public CollabApplicationsCredentialsProvider(String login) {
        this.login = login;
    }

    @Override
    public void setRepositoryConfig(RepositoryConfig repositoryConfig) {
        this.repositoryConfig = repositoryConfig;
    }

    @Override
    public IPasswordCredentials getCredentials() {
        String path = CDOSiriusActivator.PLUGIN_ID + "/" + repositoryConfig.connectionType().getLiteral() + "/" + repositoryConfig.hostname() + ":" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + repositoryConfig.port() + "/" + repositoryConfig.repositoryName(); //$NON-NLS-1$
        ISecurePreferences root = SecurePreferencesFactory.getDefault();
        if (root == null || !root.nodeExists(path)) {
            return null;
        }
        ISecurePreferences node = root.node(path);
        for (String key : node.keys()) {
            if (login == null || login.isEmpty() || login.equals(key)) {
                try {
                    return new PasswordCredentials(key, node.get(key, "").toCharArray()); //$NON-NLS-1$
                } catch (StorageException e) {
                    CDOSiriusActivator.getDefault().getLog().log(new Status(IStatus.ERROR, CDOSiriusActivator.PLUGIN_ID, "Cannot read secure storage " + path, e)); //$NON-NLS-1$
                }
            }
        }
        return null;
    }
}

// Stand-in for the collab configuration of a repository: what the credentials provider reads.
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

public class RepositoryConfig {

    private final String hostname;

    private final String port;

    private final String repositoryName;

    private final ConnectionType connectionType;

    public RepositoryConfig(String hostname, String port, String repositoryName, ConnectionType connectionType) {
        this.hostname = hostname;
        this.port = port;
        this.repositoryName = repositoryName;
        this.connectionType = connectionType;
    }

    public String getHostname() {
        return hostname;
    }

    public String getPort() {
        return port;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }
}

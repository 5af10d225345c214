// Stand-in for the collab configuration of a repository: what the credentials provider reads.
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

public record RepositoryConfig(String hostname, String port, String repositoryName, ConnectionType connectionType) {
}

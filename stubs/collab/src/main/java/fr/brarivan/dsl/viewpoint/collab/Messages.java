// Stand-in for the messages of the collab client library that the maintenance application compares with.
package fr.brarivan.dsl.viewpoint.collab;

public final class Messages {

    public static String CDORepositoryManager_noConnectedUsersMessage = "No connected users"; //$NON-NLS-1$

    private Messages() {
    }
}

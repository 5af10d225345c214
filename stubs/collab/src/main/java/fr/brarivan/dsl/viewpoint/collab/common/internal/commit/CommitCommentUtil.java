// Stand-in for the collab commit comment helper.
package fr.brarivan.dsl.viewpoint.collab.common.internal.commit;

public final class CommitCommentUtil {

    /**
     * The longest commit comment the repository keeps.
     */
    public static final int MAX_COMMIT_DESCRIPTION_LENGTH = 255;

    private CommitCommentUtil() {
    }

    /**
     * @return the description, cut to MAX_COMMIT_DESCRIPTION_LENGTH characters
     */
    public static String fitCommitDescriptionLength(String description) {
        return description.length() > MAX_COMMIT_DESCRIPTION_LENGTH ? description.substring(0, MAX_COMMIT_DESCRIPTION_LENGTH) : description;
    }
}

// Stand-in for the Facebook SDK's Sharer (social sign-in and sharing, not served by Maven Central):
// only the result of a share, with the id of the post made.
package com.facebook.share;

public interface Sharer {
    class Result {
        String postId;

        public String getPostId() {
            return postId;
        }
    }
}

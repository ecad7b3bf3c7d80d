/*
 * Parses a post from a JSON object string into public fields, and uses the ShareableItem fields it
 * inherits for the voted and collected flags and the share link. Besides plain text fields, it
 * builds a list of Voter entries from is_voted and voter_header_list, and a first page of comments
 * as NewsItem objects from a nested comment object. Identity is the id alone: equals and hashCode
 * look only at it.
 */
package net.zenvotro.component.protocol.datamodle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class Post extends ShareableItem {

    private static final String TAG = Post.class.getSimpleName();

    public String id;
    public String title;
    public String time;
    public String userId;
    public String username;
    public String header;
    public String summary;
    public String smallIcon;
    public String largeIcon;
    /**
     * Both stay "0" when vote_count or browse_count is absent or null in the JSON.
     */
    public String voteCount = "0";
    public String browseCount = "0";
    public List<Voter> voters;
    public String content;
    public LinkedList<NewsItem> comments;
    public String commentCount;

    public Post() {
    }

    /**
     * Each key is checked with isNull, so absent and JSON-null keys both leave the field at its
     * default. All keys are read in one try; a JSONException ends parsing at that key, and fields
     * read earlier are kept.
     */
    public Post(final String json) {
        JSONObject jo;
        try {
            jo = new JSONObject(json);
            if (!jo.isNull("id")) {
                setId(jo.getString("id"));
            }

            if (!jo.isNull("title")) {
                setTitle(jo.getString("title"));
            }

            if (!jo.isNull("time")) {
                setTime(jo.getString("time"));
            }

            if (!jo.isNull("user_id")) {
                setUserId(jo.getString("user_id"));
            }

            if (!jo.isNull("username")) {
                setUsername(jo.getString("username"));
            }

            if (!jo.isNull("summury")) {
                setSummary(jo.getString("summury"));
            }

            if (!jo.isNull("small_icon")) {
                setSmallIcon(jo.getString("small_icon"));
            }

            if (!jo.isNull("large_icon")) {
                setLargeIcon(jo.getString("large_icon"));
            }

            if (!jo.isNull("vote_count")) {
                setVoteCount(jo.getString("vote_count"));
            }

            if (!jo.isNull("browse_count")) {
                setBrowseCount(jo.getString("browse_count"));
            }

            if (!jo.isNull("header")) {
                setHeader(jo.getString("header"));
            }

            // The first Voter records the voted state. It is true for any is_voted value other
            // than "0" compared case-insensitively, so "1" and "yes" both count, and false when
            // the key is absent or null. Header entries are appended after it.
            List<Voter> voters = new ArrayList<Voter>();
            if (!jo.isNull("is_voted")) {
                setVoted(!jo.getString("is_voted").equalsIgnoreCase("0"));
                voters.add(new Voter(null, null, null, !jo.getString("is_voted").equalsIgnoreCase("0")));
            } else {
                setVoted(false);
                voters.add(new Voter(null, null, null, false));
            }

            if (!jo.isNull("share_link")) {
                setShareLink(jo.getString("share_link"));
            }

            // voters is assigned only inside this branch. Without voter_header_list, the list
            // built above is not stored, leading entry included, and voters stays null.
            if (!jo.isNull("voter_header_list")) {
                JSONArray array = jo.getJSONArray("voter_header_list");
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    // These voters carry only the header string, with voted set to false.
                    voters.add(new Voter(null, null, array.getString(i), false));
                }

                setVoters(voters);
            }

            // Read after user_id, so when both keys exist the userid value is the one kept.
            if (!jo.isNull("userid")) {
                setUserId(jo.getString("userid"));
            }

            if (!jo.isNull("content")) {
                setContent(jo.getString("content"));
            }

            if (!jo.isNull("comment")) {
                // getJSONObject throws if comment is not an object, which ends the parse before
                // is_collection is read.
                JSONObject comment = jo.getJSONObject("comment");
                if (!comment.isNull("count")) {
                    setCommentCount(comment.getString("count"));
                }

                if (!comment.isNull("comment_first_page")) {
                    JSONArray array = comment.getJSONArray("comment_first_page");
                    int length = array.length();
                    LinkedList<NewsItem> comments = new LinkedList<NewsItem>();
                    for (int i = 0; i < length; i++) {
                        // Each element is passed to NewsItem as a string, kept in array order.
                        comments.add(new NewsItem(array.getString(i)));
                    }

                    setComments(comments);
                }
            }

            // Falls back to a top-level count only when the nested comment count was absent, null
            // or empty. For example, {"count":"5"} with no comment object gives commentCount "5".
            if (TextUtils.isEmpty(commentCount)) {
                if (!jo.isNull("count")) {
                    commentCount = jo.getString("count");
                }
            }

            if (!jo.isNull("is_collection")) {
                // As with is_voted, any value except "0" marks the post collected; an absent or
                // null key leaves collected false.
                setCollected(!jo.getString("is_collection").equalsIgnoreCase("0"));
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setComments(LinkedList<NewsItem> comments) {
        this.comments = comments;
    }

    public void setVoters(List<Voter> voters) {
        this.voters = voters;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUsername() {
        return username;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHeader() {
        return header;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSummary() {
        return summary;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public String getVoteCount() {
        return voteCount;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }

    public String getBrowseCount() {
        return browseCount;
    }

    public void setVoteCount(String voteCount) {
        this.voteCount = voteCount;
    }

    public List<Voter> getVoters() {
        return voters;
    }

    public void setBrowseCount(String browseCount) {
        this.browseCount = browseCount;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    @Override
    public boolean equals(Object o) {
        // Two posts are equal when both ids are null or the ids are equal strings; every other
        // field is ignored.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Post post = (Post) o;

        if (id != null ? !id.equals(post.id) : post.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and every post with a null id hashes to 23.
        return id == null ? 23 : id.hashCode();
    }
}

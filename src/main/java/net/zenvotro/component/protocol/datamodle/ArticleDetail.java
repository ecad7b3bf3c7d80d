/*
 * Parses an article's detail JSON into public fields, plus the sharing, vote and collection state
 * handled by the ShareableItem setters. Parsing runs through parseJson, called either by the
 * string constructor or later on an instance built with the no-argument constructor. Each key is
 * applied through its setter only when it is present and not JSON null. Voters and first-page
 * comments are built as lists, with the current user's vote state stored as the first Voter.
 * Equality and hash code depend on id alone.
 */
package net.zenvotro.component.protocol.datamodle;

import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetail extends ShareableItem {

    private static final String TAG = ArticleDetail.class.getSimpleName();

    public String id;
    public String title;
    public String time;
    public String summary;
    public String smallIcon;
    public String largeIcon;
    /**
     * These counts start at "0" so they keep a numeric text when the JSON omits them or sets them
     * to null.
     */
    public String voteCount = "0";
    public String browseCount = "0";
    public List<Voter> voters;
    public String content;
    public List<NewsItem> comments;
    public String commentCount;
    public String header;
    public String username;

    /**
     * Filled only from the "ShareContent" key and read back through getShareContent.
     */
    private String shareContent;

    public ArticleDetail() {
    }

    public ArticleDetail(String result) {
        parseJson(result);
    }

    public String getId() {
        return id;
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either case leaves
     * the current field value untouched. A JSONException stops parsing and keeps the fields
     * already set.
     */
    public void parseJson(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (!json.isNull("id")) {
                setId(json.getString("id"));
            }

            if (!json.isNull("title")) {
                setTitle(json.getString("title"));
            }
            if (!json.isNull("time")) {
                setTime(json.getString("time"));
            }
            // The key is read exactly as spelled "summury", so a "summary" key would not be picked
            // up.
            if (!json.isNull("summury")) {
                setSummary(json.getString("summury"));
            }
            if (!json.isNull("small_icon")) {
                setSmallIcon(json.getString("small_icon"));
            }
            if (!json.isNull("large_icon")) {
                setLargeIcon(json.getString("large_icon"));
            }
            if (!json.isNull("vote_count")) {
                setVoteCount(json.getString("vote_count"));
            }
            if (!json.isNull("browse_count")) {
                setBrowseCount(json.getString("browse_count"));
            }
            if (!json.isNull("header")) {
                setHeader(json.getString("header"));
            }
            if (!json.isNull("username")) {
                setUsername(json.getString("username"));
            }
            // The first entry always records whether the current user voted, with its other three
            // arguments null. Avatar entries from voter_header_list are appended after it.
            List<Voter> votList = new ArrayList<Voter>();
            if (!json.isNull("is_voted")) {
                // The vote flag is false only for "0", compared case-insensitively; any other
                // text, such as "1", counts as voted.
                setVoted(json.getString("is_voted").equalsIgnoreCase("0") ? false : true);
                votList.add(new Voter(null,
                        null,
                        null,
                        json.getString("is_voted").equalsIgnoreCase("0") ? false :
                                true));
            } else {
                // A missing or null "is_voted" counts as not voted, so the list still starts with
                // one entry.
                setVoted(false);
                votList.add(new Voter(null,
                        null,
                        null,
                        false));
            }

            //获取分享链接
            if (!json.isNull("share_link")) {
                setShareLink(json.getString("share_link"));
            }

            // voters is assigned only inside this block, so without "voter_header_list" the field
            // stays null even though votList was built.
            if (!json.isNull("voter_header_list")) {
                JSONArray voters = json.getJSONArray("voter_header_list");
                int size = voters.length();
                for (int i = 0; i < size; i++) {
                    // Each avatar string becomes a Voter marked not voted, with its first two
                    // arguments null.
                    votList.add(new Voter(null,
                            null,
                            voters.getString(i),
                            false));
                }
                setVoters(votList);
            }

            if (!json.isNull("content")) {
                setContent(json.getString("content"));
            }
            // The nested "comment" object supplies both the comment count and the first page of
            // comments.
            if (!json.isNull("comment")) {
	            JSONObject obj = json.getJSONObject("comment");
	            if (!obj.isNull("count")) {
	                commentCount = obj.getString("count");
	            }
                if (!obj.isNull("comment_first_page")) {
                    JSONArray comments = obj.getJSONArray("comment_first_page");
                    int size = comments.length();
                    List<NewsItem> commentList = new ArrayList<NewsItem>();
                    for (int i = 0; i < size; i++) {
                        // Each array element is read as a string and passed to the NewsItem
                        // constructor to parse.
                        commentList.add(new NewsItem(
                                comments.getString(i)));
                    }
                    setComments(commentList);
                }

            }
            // The top-level "count" is used only when the nested comment count is missing or
            // empty.
            if (TextUtils.isEmpty(commentCount) && !json.isNull("count")) {
                commentCount = json.getString("count");
            }
            if (!json.isNull("is_collection")) {
                // Uses the same rule as the vote flag: only "0" means not collected.
                setCollected(json.getString("is_collection").equalsIgnoreCase("0") ? false : true);
            }
            if (!json.isNull("sc_count")) {
                // The "sc_count" value is passed to setShareTitle, and "formLabel" below to
                // setShareSummary.
                setShareTitle(json.getString("sc_count"));
            }
            if (!json.isNull("formLabel")) {
                setShareSummary(json.getString("formLabel"));
            }
            // This key is checked with has() instead of isNull, and its name starts with a capital
            // letter.
            if (json.has("ShareContent")) {
                setShareContent(json.getString("ShareContent"));
            }


        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public List<Voter> getVoters() {
        return voters;
    }

    public String getVoteCount() {
        return voteCount;
    }

    public String getTime() {
        return time;
    }

    public String getBrowseCount() {
        return browseCount;
    }

    public void setBrowseCount(String browseCount) {
        this.browseCount = browseCount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVoters(List<Voter> voters) {
        this.voters = voters;
    }

    public void setVoteCount(String voteCount) {
        this.voteCount = voteCount;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setComments(List<NewsItem> comments) {
        this.comments = comments;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setShareContent(String shareContent)
    {
    	this.shareContent = shareContent;
    }
    public String getShareContent()
    {
    	return this.shareContent;
    }
    /**
     * Hashes on id alone, matching equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two details are equal when they are the same class and have equal ids, and two null ids
        // count as equal.
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ArticleDetail another = (ArticleDetail) obj;
        return id == null ? another.id == null: id.equals(another.id);
    }
}

/*
 * Parses a comment listing from JSON into a total count, star summaries and comments, where each
 * comment carries attribute pairs and replies. The outer constructor walks starInfos and comments
 * and builds one inner object per entry. These inner classes are non-static, so they reuse the
 * inherited optString and optInt helpers and can only be created through a CommentList instance.
 * Missing keys give null strings and zero counts, but a present key with the wrong JSON type still
 * throws JSONException.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentList extends JsonModel2 {
    private int total;
    private List<Comment> comments;
    private List<StarInfo> starInfos;

    /**
     * Leaves total at 0 and both lists null, which is the same state as parsing an object that has
     * none of the keys.
     */
    public CommentList() {

    }

    public CommentList(JSONObject jsonObject) throws JSONException {
        // total falls back to 0 only when the key is absent; a present value that is not numeric
        // makes getInt throw.
        this.total = optInt(jsonObject, "total", 0);
        JSONArray jsonArray = optJsonArray(jsonObject, "starInfos");
        // starInfos stays null, not an empty list, when the key is missing or the array is empty,
        // and comments below follows the same rule.
        if (jsonArray != null && jsonArray.length() > 0) {
            starInfos = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws if an entry is not an object, which aborts the whole parse.
                starInfos.add(new StarInfo(jsonArray.getJSONObject(i)));
            }
        }
        jsonArray = optJsonArray(jsonObject, "comments");
        if (jsonArray != null && jsonArray.length() > 0) {
            comments = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                comments.add(new Comment(jsonArray.getJSONObject(i)));
            }
        }
    }

    public int getTotal() {
        return total;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public List<StarInfo> getStarInfos() {
        return starInfos;
    }

    /**
     * new Comment(...) inside the outer constructor binds to that CommentList, which supplies the
     * optString and optJsonArray helpers.
     */
    public class Comment {
        private String cid;
        private String custId;
        private String content;
        private String custName;
        private String createTime;
        private String star;
        private String sysCode;
        private String title;
        private String buyTime;
        private String headImg;
        private List<CommentAttribute> attributes;
        private List<CommentReply> replies;

        public Comment(JSONObject jsonObject) throws JSONException {
            this.cid = optString(jsonObject, "cid");
            this.custId = optString(jsonObject, "custId");
            this.content = optString(jsonObject, "content");
            this.title = optString(jsonObject, "title");
            this.custName = optString(jsonObject, "custName");
            this.createTime = optString(jsonObject, "createTime");
            this.star = optString(jsonObject, "star");
            this.sysCode = optString(jsonObject, "sysCode");
            this.buyTime = optString(jsonObject, "buyTime");
            this.headImg = optString(jsonObject, "headImg");
            // The keys read are attribute and replys exactly as written; attributes and replies
            // stay null when those arrays are absent or empty.
            JSONArray jsonArray = optJsonArray(jsonObject, "attribute");
            if (jsonArray != null && jsonArray.length() > 0) {
                attributes = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    attributes.add(new CommentAttribute(jsonArray.getJSONObject(i)));
                }
            }
            jsonArray = optJsonArray(jsonObject, "replys");
            if (jsonArray != null && jsonArray.length() > 0) {
                replies = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    replies.add(new CommentReply(jsonArray.getJSONObject(i)));
                }
            }
        }

        public String getContent() {
            return content;
        }

        public String getCustName() {
            return custName;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getBuyTime() {
            return buyTime;
        }

        public List<CommentAttribute> getAttributes() {
            return attributes;
        }
    }

    /**
     * Summary for one star level; number and star default to 0 when their keys are absent.
     */
    public class StarInfo {
        private String name;
        private int number;
        private int star;

        public StarInfo(JSONObject jsonObject) throws JSONException {
            this.name = optString(jsonObject, "name");
            this.number = optInt(jsonObject, "number", 0);
            this.star = optInt(jsonObject, "star", 0);
        }

        public String getName() {
            return name;
        }

        public int getNumber() {
            return number;
        }

        public int getStar() {
            return star;
        }
    }

    public class CommentAttribute {
        private String name;
        private String value;

        public CommentAttribute(JSONObject jsonObject) throws JSONException {
            this.name = optString(jsonObject, "name");
            // The value is read from the attValue key, not from a key named value.
            this.value = optString(jsonObject, "attValue");
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Reply fields are parsed into the object, but this class exposes no getters for them.
     */
    public class CommentReply {
        private String replyId;
        private String rcid;
        private String custId;
        private String content;
        private String custName;
        private String createTime;
        private String headImg;

        public CommentReply(JSONObject jsonObject) throws JSONException {
            this.content = optString(jsonObject, "content");
            this.replyId = optString(jsonObject, "replyId");
            this.rcid = optString(jsonObject, "rcid");
            this.custId = optString(jsonObject, "custId");
            this.custName = optString(jsonObject, "custName");
            this.createTime = optString(jsonObject, "createTime");
            this.headImg = optString(jsonObject, "headImg");
        }
    }
}

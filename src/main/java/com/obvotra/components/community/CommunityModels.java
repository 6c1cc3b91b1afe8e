/*
 * Data holders for a community feature: small callback interfaces, plus classes that Gson maps to
 * and from JSON. Each annotated field pairs a snake_case JSON key (@SerializedName) with a
 * camelCase Java field, and @Expose marks it for a Gson instance set to include only exposed
 * fields. Creation is the main record: it extends BaseEffect so a shared item can be handled like
 * an effect, and it nests User, Thumbnails, Liker and Comment. The *Response classes wrap a
 * success flag around one payload each. Creation.fromJson offers a second path that builds a
 * Creation from org.json instead of from Gson.
 */
package com.obvotra.components.community;

import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only a namespace: it has no fields or methods of its own, and every member is a nested interface
 * or static class.
 */
public class CommunityModels {

    public interface Completable {
        void onComplete();
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public interface SearchListener {
        void onSearch(String query);
    }

    public interface TextClickListener {
        void onTextClicked(String message);
    }

    public interface SignInListener {
        void onSignedIn();
    }

    /**
     * The parameters come result code first, then request code, which is the reverse of
     * Activity.onActivityResult; implementers must read them in this order.
     */
    public interface ResultListener {
        void onActivityResult2(int resultcode, int requestcode, Intent result);

        void onDismiss();
    }

    /**
     * The field names follow the OAuth 2.0 token response (access_token, token_type, expires_in,
     * refresh_token). Here created_at is read as an int, unlike the String timestamps in the other
     * models.
     */
    public static final class AuthToken {
        @SerializedName("access_token")
        @Expose
        public String accessToken;
        @SerializedName("token_type")
        @Expose
        public String tokenType;
        @SerializedName("expires_in")
        @Expose
        public int expiresIn;
        @SerializedName("refresh_token")
        @Expose
        public String refreshToken;
        @SerializedName("created_at")
        @Expose
        public int createdAt;
    }

    /**
     * Serializable lets a Creation travel whole, for example in an Intent extra. The nested types
     * it holds (User, Thumbnails, Liker, Comment and, through Comment, UserSummary) all implement
     * Serializable as well, as Java serialization requires.
     */
    public static final class Creation extends BaseEffect implements Serializable {
        @SerializedName("id")
        @Expose
        public int id;
        /**
         * Gson puts the JSON "title" here. The constructor and fromJson path instead hand the
         * title to BaseEffect and leave this field null, so code that reads a title must know
         * which path built the object.
         */
        @SerializedName("title")
        @Expose
        public String title2;
        @SerializedName("link")
        @Expose
        public String link;
        @SerializedName("app")
        @Expose
        public String app;
        @SerializedName("created_at")
        @Expose
        public String createdAt;
        @SerializedName("updated_at")
        @Expose
        public String updatedAt;
        @SerializedName("ext")
        @Expose
        public String ext;
        @SerializedName("user_id")
        @Expose
        public int userId;
        @SerializedName("effname")
        @Expose
        public String effname;
        @SerializedName("refilter_id")
        @Expose
        public int refilterId;
        @SerializedName("original_url")
        @Expose
        public String originalUrl;
        @SerializedName("refilter_count")
        @Expose
        public int refilterCount;
        @SerializedName("allow_refilter")
        @Expose
        public boolean allowRefilter;
        @SerializedName("user")
        @Expose
        public User user;
        @SerializedName("thumbnails")
        @Expose
        public Thumbnails thumbnails;
        @SerializedName("like_count")
        @Expose
        public int likeCount;
        @SerializedName("comment_count")
        @Expose
        public int commentCount;
        @SerializedName("has_liked")
        @Expose
        public boolean hasLiked;
        /**
         * These initializers give objects built by the constructor empty lists rather than null.
         * fromJson never adds to them.
         */
        @SerializedName("likes")
        @Expose
        public List<Liker> likes = new ArrayList<Liker>();
        @SerializedName("comments")
        @Expose
        public List<Comment> comments = new ArrayList<Comment>();
        @SerializedName("tags")
        @Expose
        public List<String> tags = new ArrayList<String>();
        @SerializedName("effect_instance_id")
        @Expose
        public String effectInstanceId;

        /**
         * Only id is set among the Gson-mapped fields; every other one keeps its Java default (0,
         * false or null) until something assigns it. BaseEffect receives 0 and two false values
         * along with effid, title, author and thumb_url.
         */
        public Creation(final int id, final String title, final String author, final String thumb_url,
                           final int effid) {
            super(0, effid, title, author, thumb_url, false, false);
            this.id = id;
        }

        /**
         * Needs "id", "title", "author" and thumbnails.md.url. If any of them is missing or has
         * the wrong type, a JSONException is thrown, logged, and the method returns null, so
         * callers must check for null. Only "effid" is optional. For example,
         * {"id":5,"title":"A","author":"b","thumbnails":{"md":{"url":"u"}}} gives id 5 and effid
         * 0. The same object without "md" returns null.
         */
        public static Creation fromJson(final JSONObject json) {
            Creation creation = null;
            try {
                final int id = json.getInt("id");
                final String title = json.getString("title");
                // "author" is a flat string here, while Gson-built creations carry the author as
                // the nested User object.
                final String author = json.getString("author");
                final JSONObject thumbnails = json.getJSONObject("thumbnails");
                final JSONObject mdThumb = thumbnails.getJSONObject("md");
                final String thumb_url = mdThumb.getString("url");
                // optInt returns 0 when "effid" is absent or cannot be read as a number, so a
                // missing effect id never makes the parse fail.
                final int effid = json.optInt("effid", 0);
                Utils.logDebug("Creation", "parse lao creation " + id + " " + title + " " + author + " " + thumb_url);
                creation = new Creation(id, title, author, thumb_url, effid);
            } catch (JSONException e) {
                // The log line holds the whole input JSON, which helps show which key was missing.
                Utils.logErrorWithThrowable("Creation", "Error in parsing creation " + json, e);
            }
            return creation;
        }
    }

    /**
     * One Image per size variant. Any of them can be null if the server leaves that key out. The
     * refilters list has no initializer, so unlike Creation's lists it stays null when absent.
     */
    public static final class Thumbnails implements Serializable {
        @SerializedName("original")
        @Expose
        public Image original;
        @SerializedName("lg")
        @Expose
        public Image lg;
        @SerializedName("md")
        @Expose
        public Image md;
        @SerializedName("sm")
        @Expose
        public Image sm;
        @SerializedName("refilters")
        @Expose
        public List<Image> refilters;
        @SerializedName("refilter_original")
        @Expose
        public Image refilterOriginal;

        public static final class Image implements Serializable {
            @SerializedName("url")
            @Expose
            public String url;
        }
    }

    /**
     * The full profile record, used by Creation.user, UsersResponse and ProfileResponse. It holds
     * counts, a following flag and four notification toggles; UserSummary carries a smaller
     * subset.
     */
    public static final class User implements Serializable {
        @SerializedName("id")
        @Expose
        public int id;
        @SerializedName("email")
        @Expose
        public String email;
        @SerializedName("created_at")
        @Expose
        public String createdAt;
        @SerializedName("updated_at")
        @Expose
        public String updatedAt;
        @SerializedName("username")
        @Expose
        public String username;
        @SerializedName("name")
        @Expose
        public String name;
        @SerializedName("image")
        @Expose
        public String image;
        @SerializedName("follower_count")
        @Expose
        public int followerCount;
        @SerializedName("following_count")
        @Expose
        public int followingCount;
        @SerializedName("creation_count")
        @Expose
        public int creationCount;
        @SerializedName("following")
        @Expose
        public boolean following;
        @SerializedName("email_notification_enabled")
        @Expose
        public boolean emailNotificationEnabled;
        @SerializedName("comment_notification_enabled")
        @Expose
        public boolean commentNotificationEnabled;
        @SerializedName("like_notification_enabled")
        @Expose
        public boolean likeNotificationEnabled;
        @SerializedName("follow_notification_enabled")
        @Expose
        public boolean followNotificationEnabled;
        @SerializedName("server")
        @Expose
        public String server;
        @SerializedName("login_type")
        @Expose
        public String loginType;
    }

    /**
     * The no-arg constructor gives an empty comment whose fields are filled later. The full
     * constructor builds a complete one in a single step. The author is held as a UserSummary, not
     * a full User.
     */
    public static final class Comment implements Serializable {
        @SerializedName("id")
        @Expose
        public int id;
        @SerializedName("text")
        @Expose
        public String text;
        @SerializedName("creation_id")
        @Expose
        public int creationId;
        @SerializedName("user_id")
        @Expose
        public int userId;
        @SerializedName("created_at")
        @Expose
        public String createdAt;
        @SerializedName("updated_at")
        @Expose
        public String updatedAt;
        @SerializedName("user")
        @Expose
        public UserSummary user;

        public Comment() {
        }

        public Comment(final int id, final String text, final int creationId, final int userId, final String createdAt,
                       final String updatedAt, final UserSummary user) {
            this.id = id;
            this.text = text;
            this.creationId = creationId;
            this.userId = userId;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.user = user;
        }
    }

    /**
     * Holds just enough to show who liked a creation: id, username, display name and image.
     */
    public static final class Liker implements Serializable {
        @SerializedName("id")
        @Expose
        public int id;
        @SerializedName("username")
        @Expose
        public String username;
        @SerializedName("name")
        @Expose
        public String name;
        @SerializedName("image")
        @Expose
        public String image;

        public Liker() {
        }

        public Liker(final int id, final String username, final String name, final String image) {
            this.id = id;
            this.username = username;
            this.name = name;
            this.image = image;
        }
    }

    /**
     * Unlike Comment and Liker, this class has only the all-fields constructor and no no-arg one.
     */
    public static final class UserSummary implements Serializable {
        @SerializedName("id")
        @Expose
        public int id;
        @SerializedName("created_at")
        @Expose
        public String createdAt;
        @SerializedName("updated_at")
        @Expose
        public String updatedAt;
        @SerializedName("username")
        @Expose
        public String username;
        @SerializedName("name")
        @Expose
        public String name;
        @SerializedName("image")
        @Expose
        public String image;

        public UserSummary(final int id, final String createdAt, final String updatedAt, final String username, final String name, final String image) {
            this.id = id;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.username = username;
            this.name = name;
            this.image = image;
        }
    }

    /**
     * Has no fields, so Gson writes an instance as {}.
     */
    public static final class EmptyBody {
    }

    /**
     * trackable, owner and recipient are declared as Object. Gson therefore fills them with its
     * generic forms (maps, lists, strings, doubles) rather than model classes, so readers must
     * check the runtime type. Each one sits beside a matching id and *_type string.
     */
    public static final class Activity {
        @SerializedName("id")
        @Expose
        public int id;
        @SerializedName("trackable_id")
        @Expose
        public int trackableId;
        @SerializedName("trackable_type")
        @Expose
        public String trackableType;
        @SerializedName("owner_id")
        @Expose
        public int ownerId;
        @SerializedName("owner_type")
        @Expose
        public String ownerType;
        @SerializedName("recipient_id")
        @Expose
        public int recipientId;
        @SerializedName("recipient_type")
        @Expose
        public String recipientType;
        @SerializedName("recipient_owner_id")
        @Expose
        public int recipientOwnerId;
        @SerializedName("key")
        @Expose
        public String key;
        @SerializedName("created_at")
        @Expose
        public String createdAt;
        @SerializedName("updated_at")
        @Expose
        public String updatedAt;
        @SerializedName("trackable")
        @Expose
        public Object trackable;
        @SerializedName("owner")
        @Expose
        public Object owner;
        @SerializedName("recipient")
        @Expose
        public Object recipient;

        public Activity(final int id, final int trackable_id, final String trackable_type, final int owner_id,
                String owner_type, int recipient_id, String recipient_type, int recipient_owner_id, String key,
                String created_at, String updated_at, Object trackable, Object owner, Object recipient) {
            this.id = id;
            this.trackableId = trackable_id;
            this.trackableType = trackable_type;
            this.ownerId = owner_id;
            this.ownerType = owner_type;
            this.recipientId = recipient_id;
            this.recipientType = recipient_type;
            this.recipientOwnerId = recipient_owner_id;
            this.key = key;
            this.createdAt = created_at;
            this.updatedAt = updated_at;
            this.trackable = trackable;
            this.owner = owner;
            this.recipient = recipient;
        }
    }

    /**
     * Groups a type string with an owner id and a recipient id, the same pairing that Activity
     * holds for its owner and recipient.
     */
    public static final class Ownership {
        @SerializedName("type")
        @Expose
        public String type;
        @SerializedName("owner_id")
        @Expose
        public int ownerId;
        @SerializedName("recipient_id")
        @Expose
        public int recipientId;

        public Ownership(final String type, final int owner_id, final int recipient_id) {
            this.type = type;
            this.ownerId = owner_id;
            this.recipientId = recipient_id;
        }
    }

    /**
     * Wraps each tag in an object for TagsResponse, while Creation.tags holds the same kind of
     * value as plain strings.
     */
    public static final class Tag {
        @SerializedName("tag")
        @Expose
        public String tag;
    }

    /**
     * Like every *Response class here, it pairs the success flag with one payload. The payload
     * stays null when its key is absent, so callers should check both.
     */
    public static final class CreationsResponse {
        @SerializedName("success")
        @Expose
        public boolean success;
        @SerializedName("creations")
        @Expose
        public List<Creation> creations;
    }

    /**
     * The single-item form of CreationsResponse, with the creation under the "creation" key.
     */
    public static final class CreationResponse {
        @SerializedName("success")
        @Expose
        public boolean success;
        @SerializedName("creation")
        @Expose
        public Creation creation;
    }

    /**
     * The user list arrives under "users"; each entry is a full User record, not a UserSummary.
     */
    public static final class UsersResponse {
        @SerializedName("success")
        @Expose
        public boolean success;
        @SerializedName("users")
        @Expose
        public List<User> users;
    }

    /**
     * Along with success, the server's "action" string is kept as sent, without checking it
     * against any fixed set of values.
     */
    public static final class ActionResponse {
        @SerializedName("success")
        @Expose
        public boolean success;
        @SerializedName("action")
        @Expose
        public String action;
    }

    /**
     * Each Comment here nests a UserSummary for its author.
     */
    public static final class CommentsResponse {
        @SerializedName("success")
        @Expose
        public boolean success;
        @SerializedName("comments")
        @Expose
        public List<Comment> comments;
    }

    /**
     * Returns one full User under the "profile" key, the same type used for Creation.user.
     */
    public static final class ProfileResponse {
        @SerializedName("success")
        @Expose
        public boolean success;
        @SerializedName("profile")
        @Expose
        public User profile;
    }

    public static final class TagsResponse {
        @SerializedName("success")
        @Expose
        public boolean success;
        @SerializedName("tags")
        @Expose
        public List<Tag> tags;
    }

    /**
     * Holds the likers of an item as Liker records, the same type Creation.likes uses.
     */
    public static final class LikesResponse {
        @SerializedName("success")
        @Expose
        public boolean success;
        @SerializedName("likes")
        @Expose
        public List<Liker> likes;
    }

    /**
     * For calls whose reply carries only the success flag.
     */
    public static final class SuccessResponse {
        @SerializedName("success")
        @Expose
        public boolean success;
    }
}

/*
 * Holds the posts of one discussion, loaded from a JSON response whose data.discussion array gives
 * one post per entry.
 */
package app.discussion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostList {
    private final int id;
    private ArrayList posts = new ArrayList();

    public PostList(int id) {
        this.id = id;
    }

    public ArrayList getPosts() {
        return posts;
    }

    public int getId() {
        return id;
    }

    public void loadFrom(JSONObject dom) {
        ArrayList posts = new ArrayList();

        try {
            JSONArray arr = dom.getJSONObject("data").getJSONArray("discussion");
            ArrayList nicks = new ArrayList();
            JSONObject obj;
            Post post;

            for(int i = 0; i < arr.length(); i++) {
                obj = arr.getJSONObject(i);
                post = Post.parseJson(obj);
                if(post != null) {
                    posts.add(post);
                    String nick = "@" + post.nick;
                    if(!nicks.contains(nick)) nicks.add(nick);
                }
            }

            for(int i = 0; i < posts.size(); i++) {
                post = (Post)posts.get(i);
                post.highlightMentions(nicks);
            }

        } catch(Exception ignored) {}

        setPosts(posts);
    }

    public void setPosts(ArrayList posts) {
        this.posts = posts;
    }
}

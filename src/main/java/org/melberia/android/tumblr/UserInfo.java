/*
 * Holds a user's name, counts and blogs, built from the user object of an API reply, copied from
 * another instance or left empty. The blog list and blogIds, the comma-joined blog names, are set
 * together by parseFromJson and setBlogs. When the list is null, getBlogs rebuilds it from
 * Database by those names.
 */
package org.melberia.android.tumblr;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends EmptyPlaceholder {
	public String name;
	public int following;
	public int likes;
	public String blogIds;
	protected ArrayList<Blog> blogs;

	public UserInfo() {
	}
	
	/**
	 * The blog list is shared with the source, not copied.
	 */
	public UserInfo(UserInfo userInfo) {
		name= userInfo.name;
		following=userInfo.following;
		likes=userInfo.likes;
		blogIds=userInfo.blogIds;
		blogs = userInfo.blogs;
	}

	public UserInfo(JSONObject user) throws JSONException {
		parseFromJson(user);
	}

	/**
	 * A list loaded from Database is not stored in blogs, so each call queries again, and names
	 * with no stored blog are skipped.
	 */
	public ArrayList<Blog> getBlogs(Context c) {
		
		if (blogs != null) {
			return blogs;
		}

		ArrayList<Blog> list = new ArrayList<Blog>();

		String[] blogNames = blogIds.split(",");
		for (String blogName : blogNames) {
			
			Blog blog = Database.getBlog(c,blogName);

			if (blog != null) {
				list.add(blog);
			}
		}

		return list;
	}

	public Blog findBlog(Context c,String name) {
		for (Blog b : getBlogs(c)) {
			if (b.name.equals(name)) {
				return b;
			}
		}

		return null;
	}

	/**
	 * For example, blogs named a, b and c give blogIds "a,b,c", and an empty list gives "".
	 */
	public void setBlogs(ArrayList<Blog> blogs) {
		
		this.blogs = blogs;
		
		StringBuffer sb = new StringBuffer();
		
		for(int i=0;i<blogs.size();i++)
		{
			Blog blog = blogs.get(i);
			sb.append(blog.name);
			
			if((i+1)<blogs.size())
			{
				sb.append(",");
			}
			
		}
		
		this.blogIds = sb.toString();
	}
	
	public void parseFromJson(JSONObject user) throws JSONException {
		
		blogs =new ArrayList<Blog>();
		

		name = user.getString("name");
		following = user.getInt("following");
		likes = user.getInt("likes");

	
		StringBuffer sb = new StringBuffer();
		JSONArray ba = user.getJSONArray("blogs");
		for(int i=0;i<ba.length();i++)
		
		{
			JSONObject b = ba.getJSONObject(i);
			Blog blog = new Blog(b);
			blogs.add(blog);
			sb.append(blog.name);
			
			if((i+1)<ba.length())
			{
				sb.append(",");
			}
			
		}
		
		blogIds = sb.toString();
	}

	/**
	 * Returns the first blog flagged primary, or null if none is.
	 */
	public Blog getPrimaryBlog(Context c) {
		for(Blog blog : getBlogs(c))
		{
			if(blog.primary)
			{
				return blog;
			}
		}
		
		return null;
	}

}

/*
 * Holds one blog's fields, filled either from an API JSON object or from a database row, and
 * written back as ContentValues. The static helpers give the table name, the column order and the
 * create statement. The cursor constructor reads by position, so a query must select the columns
 * in getColumnList order, without _id.
 */
package org.melberia.android.tumblr;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Blog extends EmptyPlaceholder {
	

	public String name;
	public String url;
	public String title;
	public boolean primary;
	public int followers;
	public String tweet;
	public String facebook;
	public String type;

	public Blog(JSONObject blog) throws JSONException {
		name = blog.getString("name");
		url = blog.getString("url");
		title = blog.getString("title");
		primary = blog.getBoolean("primary");
		followers = blog.getInt("followers");
		tweet = blog.getString("tweet");
		facebook = blog.getString("facebook");
		type = blog.getString("type");
	}

	/**
	 * Indexes 0 to 7 follow getColumnList, not the table layout, where _id comes first.
	 */
	public Blog(Cursor c) {
		name = c.getString(0);
		url = c.getString(1);
		title = c.getString(2);
		// Any nonzero value reads as true.
		primary = c.getInt(3) != 0;
		followers = c.getInt(4);
		tweet = c.getString(5);
		facebook = c.getString(6);
		type = c.getString(7);
	}

	public static String getTableName() {
		return "user_blog";
	}

	public static String getColumnList() {
		return "name, url, title, is_primary, followers, tweet, facebook, type";
	}

	public static String getCreateTableSql() {
		// The "if not exists" clause lets this run on every start without failing once the table
		// is there.
		return "create table if not exists " + getTableName() + '('
				+ BaseColumns._ID + " integer primary key autoincrement " + ','
				+ "name" + ' ' + "text default null" + ',' + "url" + ' '
				+ "text default null" + ',' + "title" + ' '
				+ "text default null"  + ',' + "is_primary" + ' '
				+ "integer default -1" + ',' + "followers" + ' '
				+ "integer default -1" + ',' + "tweet" + ' '
				+ "text default null" + ',' + "facebook" + ' '
				+ "text default null" + ',' + "type" + ' '
				+ "text default null" + ')';
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("name",name);
		cv.put("url",url);
		cv.put("title",title);
		// The boolean goes into the integer column is_primary, which the cursor constructor reads
		// back with its nonzero test.
		cv.put("is_primary",primary);
		cv.put("followers",followers);
		cv.put("tweet",tweet);
		cv.put("facebook",facebook);
		cv.put("type",type);
		return cv;
	}

	/**
	 * Returns null when url cannot be parsed as a URL.
	 */
	public String getHost() {
		try {
			URL u = new URL(url);
			return u.getHost();
		} catch (MalformedURLException mue) {
		}

		return null;
	}
}

/*
 * Maps a signed-in account, the UserInfo fields plus its access Credentials, to one row of the
 * account table. getCreateSql defines that table. getColumns lists the columns in the exact order
 * the Cursor constructor reads them by position. toContentValues turns an account back into a row
 * for insert or update.
 */
package org.melberia.android.tumblr;

import android.content.ContentValues;
import android.database.Cursor;

public class Account extends UserInfo {
    public Credentials accessToken;

    public Account(Cursor cursor) {
        super();
        // The indexes must follow getColumns: a query that selects other columns, or the same ones
        // in another order, fills the wrong fields.
        int i = 0;
        name = cursor.getString(i++);
        following = cursor.getInt(i++);
        likes = cursor.getInt(i++);
        blogIds = cursor.getString(i++);
        accessToken = new Credentials(cursor.getString(i++), cursor.getString(i++));
    }

    public Account(UserInfo userInfo, Credentials accessCredentials) {
        super(userInfo);
        this.accessToken = accessCredentials;
    }

    public static String getTableName() {
        return "account";
    }

    public static String getColumns() {
        return "name, following, likes, blog_name_csv, access_token, access_token_secret";
    }

    public static String getCreateSql() {
        return new StringBuffer()
            .append("create table if not exists ")
            .append(getTableName())
            .append("(_id integer primary key autoincrement ")
            .append(",").append("name").append(" ").append("text default null")
            .append(",").append("following").append(" ").append("integer default -1")
            .append(",").append("likes").append(" ").append("integer default -1")
            .append(",").append("blog_name_csv").append(" ").append("text default null")
            .append(",").append("access_token").append(" ").append("text default null")
            .append(",").append("access_token_secret").append(" ").append("text default null")
            .append(')')
            .toString();
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("following", following);
        values.put("likes", likes);
        values.put("blog_name_csv", blogIds);
        // Without credentials the token columns are left out, so an insert stores their null
        // defaults and an update keeps the stored values.
        if (accessToken != null) {
            values.put("access_token", accessToken.getToken());
            values.put("access_token_secret", accessToken.getTokenSecret());
        }
        return values;
    }
}

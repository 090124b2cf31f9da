/*
 * Stores accounts and blogs in the SQLite file tumblr.db, and posts in a separate in-memory SQLite
 * database, all through static methods. initialize must run first, because every method reaches
 * the databases through the two static helpers it creates. Each method opens a non-exclusive
 * transaction on the matching database, runs its queries and ends the transaction. Reads commit
 * too, while savePosts rolls back on failure. The ContentProvider overrides answer every request
 * with 0, null or true and touch no data.
 */
package org.melberia.android.tumblr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONException;

public class Database extends ContentProvider {

    private static TumblrDbHelper tumblrDbHelper;
    private static PostDbHelper postDbHelper;

    /**
     * Returns the number of account rows removed; blogs stored with the account stay.
     */
    public static int deleteAccount(Context context, String name) {
        SQLiteDatabase db = beginTumblrTransaction(context, true);
        int result = db.delete(Account.getTableName(), "name = ?", new String[] {name});
        endTransaction(db, true);
        return result;
    }

    /**
     * Every call must be paired with endTransaction on the returned database; otherwise the
     * transaction stays open on that connection.
     */
    private static SQLiteDatabase beginTumblrTransaction(Context context, boolean writable) {
        SQLiteDatabase db = writable ? tumblrDbHelper.getWritableDatabase() : tumblrDbHelper.getReadableDatabase();
        db.beginTransactionNonExclusive();
        return db;
    }

    public static Post getPost(Context context, long id) {
        SQLiteDatabase db = beginPostTransaction(context, false);
        // The id is a long, so concatenating it keeps this part of the SQL a plain number.
        StringBuffer where = new StringBuffer().append("where ").append("id = " + id);
        Cursor cursor = null;
        String sql = "select distinct " + Post.getColumnList()
                + " from " + Post.getTableName() + " " + where;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
        }
        // A failed query, no matching row and unreadable post JSON all give null, and the read
        // transaction still ends committed.
        Post post = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    post = new Post(cursor);
                }catch (JSONException e) {
                }
            }
            cursor.close();
        }
        endPostTransaction(db, true);
        return post;
    }

    public static void initialize(Context context) {
        tumblrDbHelper = new TumblrDbHelper(context);
        postDbHelper = new PostDbHelper(context);
    }

    public static class TumblrDbHelper extends SQLiteOpenHelper {

        public TumblrDbHelper(Context context) {
            // On a new file, onCreate drops and then creates the account and blog tables from
            // Account and Blog.
            super(context, "tumblr.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("drop table if exists " + Account.getTableName());
            db.execSQL("drop table if exists " + Blog.getTableName());
            db.execSQL(Account.getCreateSql());
            db.execSQL(Blog.getCreateTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("drop table if exists " + Post.getTableName());
        }
    }

    // Posts are kept in an in-memory database (no file name).
    public static class PostDbHelper extends SQLiteOpenHelper {
        /**
         * Posts are lost once this database closes, and onCreate builds the table anew each time
         * it is opened.
         */
        public PostDbHelper(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("drop table if exists " + Post.getTableName());
            db.execSQL(Post.getCreateTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists " + Post.getTableName());
            onCreate(db);
        }
    }

    /**
     * Saves each post as an upsert keyed by id: it looks up the row, updates it if found and
     * inserts it otherwise. A failing lookup counts as no row. An exception from insert or update
     * stops the loop and ends the transaction without success, so none of the batch is kept.
     */
    public static void savePosts(Context context, ArrayList<Post> posts) {
        boolean success = true;
        SQLiteDatabase db = beginPostTransaction(context, true);
        for (Post post : posts) {
            String sql = "select distinct id from " + Post.getTableName()
                    + " where id = " + post.id;

            boolean exist = false;
            try {
                Cursor cursor = db.rawQuery(sql, null);
                exist = cursor.moveToFirst();
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            try {
                if (!exist) {
                    db.insert(Post.getTableName(), null, post.toContentValues());
                } else {
                    db.update(Post.getTableName(), post.toContentValues(),
                            "id = ?",
                            new String[] { Long.toString(post.id) });
                }
            } catch (Exception e) {
                success = false;
                break;
            }
        }
        // success is still true when every post went through, which commits the whole batch at
        // once.
        endPostTransaction(db, success);
    }

    /**
     * Inserts the account row with no duplicate check, then each of its blogs that getBlog cannot
     * find by name. getBlog runs its own transaction nested inside this one on the same
     * connection.
     */
    public static void insertAccount(Context context, Account account) {
        SQLiteDatabase db = beginTumblrTransaction(context, true);
        db.insert(Account.getTableName(), null, account.toContentValues());
        if (account.blogs != null)
            for (Blog blog : account.blogs) {
                if (getBlog(context, blog.name) == null)
                    db.insert(Blog.getTableName(), null, blog.toContentValues());
            }
        endTransaction(db, true);
    }

    /**
     * Skipping setTransactionSuccessful makes endTransaction roll back everything done since the
     * matching begin.
     */
    private static void endTransaction(SQLiteDatabase db, boolean success) {
        if (success)
            db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns only the count of account rows changed. Blogs are updated by name but never
     * inserted, so a blog not yet stored is not added here.
     */
    public static int updateAccount(Context context, Account account) {
        SQLiteDatabase db = beginTumblrTransaction(context, true);
        int count = db.update(Account.getTableName(), account.toContentValues(), "name = ?", new String[] {account.name});
        if (account.blogs != null)
            for (Blog blog : account.blogs) {
                db.update(Blog.getTableName(), blog.toContentValues(), "name = ?", new String[] {blog.name});
            }
        endTransaction(db, true);
        return count;
    }

    private static SQLiteDatabase beginPostTransaction(Context context, boolean write) {
        SQLiteDatabase db = write ? postDbHelper.getWritableDatabase() : postDbHelper.getReadableDatabase();
        db.beginTransactionNonExclusive();
        return db;
    }

    /**
     * Builds each row through the Account cursor constructor; a failed query or an empty table
     * gives an empty list, never null.
     */
    public static ArrayList<Account> getAccounts(Context context) {
        SQLiteDatabase db = beginTumblrTransaction(context, false);
        ArrayList<Account> accounts = new ArrayList<Account>();
        String sql = "select distinct " + Account.getColumns() + " from "
                + Account.getTableName();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    accounts.add(new Account(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        endTransaction(db, true);
        return accounts;
    }

    /**
     * Binds the name as a query argument and uses only the first matching row; returns null when
     * none matches or the query fails.
     */
    public static Account getAccount(Context context, String name) {
        SQLiteDatabase db = beginTumblrTransaction(context, false);
        StringBuffer where = new StringBuffer().append("where ").append("name = ?");
        Cursor cursor = null;
        String sql = "select distinct " + Account.getColumns()
                + " from " + Account.getTableName() + " " + where;
        try {
            cursor = db.rawQuery(sql, new String[] {name});
        } catch (Exception e) {
        }
        Account account = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                account = new Account(cursor);
            }
            cursor.close();
        }
        endTransaction(db, true);
        return account;
    }

    private static void endPostTransaction(SQLiteDatabase db, boolean success) {
        if (success)
            db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same lookup as getAccount but on the blog table: the name is bound as an argument, and null
     * comes back when no row is found.
     */
    public static Blog getBlog(Context context, String name) {
        SQLiteDatabase db = beginTumblrTransaction(context, false);
        StringBuffer where = new StringBuffer().append("where ").append("name = ?");
        Cursor cursor = null;
        String sql = "select distinct " + Blog.getColumnList()
                + " from " + Blog.getTableName() + " " + where;
        try {
            cursor = db.rawQuery(sql, new String[] {name});
        } catch (Exception e) {
        }
        Blog blog = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                blog = new Blog(cursor);
            }
            cursor.close();
        }
        endTransaction(db, true);
        return blog;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Nothing is opened here; the databases come from initialize.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}

/*
 * Caches messages in memory and in a private SharedPreferences file through a single process-wide
 * instance. The "data" key holds a JSON array whose entries are Gson-serialised MessageBean
 * strings, and "ts" holds a timestamp string supplied by callers. The constructor loads and sorts
 * the stored list once. saveMessages then merges new items in, while replaceMessages overwrites
 * everything, and both rewrite the whole array. The in-memory list and the stored array are kept
 * in step by these methods, so every change should go through them.
 */
package com.sollerix.fanli.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.sollerix.fanli.android.beans.MessageBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class MessageUtil {
    /**
     * Backing store for the "data" and "ts" keys; the in-memory list mirrors "data" after each
     * save or replace.
     */
    private SharedPreferences prefs;
    private List<MessageBean> messages;
    private Gson gson=new Gson();
    private static MessageUtil instance;

    private MessageUtil(Context context) {
        prefs = context.getSharedPreferences("message_cache", Context.MODE_PRIVATE);
        messages = new ArrayList<MessageBean>();
        String cache = prefs.getString("data", null);
        if (!TextUtils.isEmpty(cache)) {
            // If parsing fails partway, the messages already decoded stay in the list and the rest
            // are dropped.
            try {
                JSONArray array = new JSONArray(cache);
                for (int i = 0; i < array.length(); i++) {
                    String str = array.getString(i);
                    MessageBean b = gson.fromJson(str, MessageBean.class);
                    messages.add(b);
                }
                Log.i("messages_fetch", array.toString());
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        // Collections.sort needs MessageBean to be Comparable; the list stays in that order after
        // loading and after saveMessages.
        Collections.sort(messages);
    }

    /**
     * Only the first caller's Context is used to open the preferences; later Contexts are ignored.
     */
    public static synchronized MessageUtil getInstance(Context context) {
        if (instance == null) {
            instance = new MessageUtil(context);
        }
        return instance;
    }

    public List<MessageBean> getMessages(){
        // Returns a new list, so callers can add or remove items without touching the cache,
        // though the MessageBean objects are shared.
        List<MessageBean> result=new ArrayList<>();
        result.addAll(messages);
        System.out.println("loadSome total " + messages.size());
        return result;
    }

    public String getTimestamp() {
        return prefs.getString("ts", null);
    }

    public void setTimestamp(String timestamp) {
        prefs.edit().putString("ts", timestamp).commit();
    }

    // 清除所有通知
    public void clear() {
        // Wipes every key in the file, including "ts", not only the messages.
        prefs.edit().clear().commit();
        if (messages != null) {
            messages.clear();
        }
    }


    public void saveMessages(List<MessageBean> newMessages, String timestamp) {
        // The timestamp is committed on its own before the messages, so it is stored even when
        // newMessages is empty.
        setTimestamp(timestamp);
        SharedPreferences.Editor editor = prefs.edit();
        if (newMessages.size() > 0) {
            // New items are appended without checking for ones already held, then the merged list
            // is re-sorted and fully reserialised.
            messages.addAll(newMessages);
            Collections.sort(messages);
            try {
                JSONArray array = new JSONArray();
                for (MessageBean b : messages) {
                    String str = gson.toJson(b);
                    array.put(str);
                }
                editor.putString("data", array.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        editor.commit();
    }

    public void replaceMessages(List<MessageBean> allMessages) {
        // Unlike saveMessages, this neither sorts nor touches "ts"; the stored array and the
        // memory list take allMessages' order as given.
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray array=new JSONArray();
        try{
            for (MessageBean b:allMessages){
                String str=gson.toJson(b);
                array.put(str);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        editor.putString("data",array.toString());
        editor.commit();
        Log.i("MessageUtil","messages_update "+array.length());
        messages.clear();
        messages.addAll(allMessages);
    }
}

/*
 * A plain bean with a getter and a setter for each field and no checks. The date is kept as the
 * text it was given and is never parsed, and the id stays 0 until it is set.
 */
package ch.android.asapp.model;

/**
 * One shout chat message as the message server sends it.
 */
public class Message {
    private long id;
    private String date;
    private String username;
    private String message;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

/*
 * A plain bean for the logged-in user. Each setter stores its value unchanged, and the id stays 0
 * until it is set.
 */
package ch.android.asapp.model;

/**
 * The shout chat user returned by a successful login.
 */
public class User {
    private long id;
    private String name;
    private String email;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

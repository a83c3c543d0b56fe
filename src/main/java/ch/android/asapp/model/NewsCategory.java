package ch.android.asapp.model;

/**
 * One news tab: its title and the URL of its RSS feed.
 */
public class NewsCategory {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

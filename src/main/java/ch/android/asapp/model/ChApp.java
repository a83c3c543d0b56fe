/*
 * Holds one app listing as plain mutable fields, and every setter returns the same instance so a
 * listing can be built in one chained expression, as ChAppSearch does when it parses search
 * results. No field has a default, so any value never set reads back as null, including the boxed
 * Double ratings.
 */
package ch.android.asapp.model;

public class ChApp {
    private String name;
    private String category;
    private Double ratingAvg;
    /**
     * Filled from the "rating_count" field of a search result, so it holds how many ratings were
     * given rather than one rating value.
     */
    private Double rating;
    private String description;
    private String imageUrl;
    private String marketLink;
    private String downloads;

    public String getName() {
        return name;
    }

    public ChApp setName(String name) {
        this.name = name;
        return this;
    }

    public String getCategory() { return category; }

    public ChApp setCategory(String category) {
        this.category = category;
        return this;
    }

    public Double getRatingAvg() {
        return ratingAvg;
    }

    public ChApp setRatingAvg(Double ratingAvg) {
        this.ratingAvg = ratingAvg;
        return this;
    }

    public Double getRating() {
        return rating;
    }

    public ChApp setRating(Double rating) {
        this.rating = rating;
        return this;
    }

    public String getDescription() {
        return this.description;
    }

    public ChApp setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ChApp setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public String getDownloads() {
        return downloads;
    }

    public ChApp setDownloads(String downloads) {
        this.downloads = downloads;
        return this;
    }

    public String getMarketlink() {
        return marketLink;
    }

    public ChApp setMarketlink(String marketlink) {
        this.marketLink = marketlink;
        return this;
    }
}

/*
 * Immutable holder for one notification's id, title, message, link, image URL and sent-at text.
 * The constructor copies the values into fields and the getters return them as given, with no
 * parsing or validation, so sentAt stays a raw string and nulls pass through.
 */
package com.dormezo.zrdevbd.model;

public class Notification {

    private int id;
    private String title;
    private String message;
    private String link;
    private String imageUrl;
    private String sentAt;

    public Notification(int id, String title, String message, String link, String imageUrl, String sentAt, String dummy) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.link = link;
        this.imageUrl = imageUrl;
        this.sentAt = sentAt;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSentAt() {
        return sentAt;
    }
}

/*
 * Plain holder for one RSS feed item: all six fields are private and are read or written only
 * through their getters and setters, with no checks, so any of them can be null.
 */
package entities;

import java.util.Date;

/**
 * Una notizia del feed RSS: guid, titolo, descrizione, autore, link e data di pubblicazione.
 */
public class Feed {

    public String getGuid() {
        return guid;
    }
    public void setGuid(String guid) {
        this.guid = guid;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getAuthor() {
        return author;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link = link;
    }
    public Date getPubDate() {
        return pubDate;
    }
    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    private String guid;
    private String title;
    private String description;
    private String author;
    private String link;
    /**
     * The setter stores and the getter returns the same Date object, so changing that object
     * afterwards also changes this item's publication date.
     */
    private Date pubDate;
}

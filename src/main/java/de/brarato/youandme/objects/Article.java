/*
 * Holds one article as an immutable set of five strings (id, title, subtitle, text and image file
 * name). The constructor sets them once and the getters only return them, and being Serializable
 * lets whole instances be written out and read back.
 */
package de.brarato.youandme.objects;

import java.io.Serializable;

/**
 * A news article of the news download; its image is a file in the app's files directory.
 */
public class Article implements Serializable {

    /**
     * A fixed version id keeps previously serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String articleId;
    private String articleTitle;
    private String articleSubtitle;
    private String articleText;
    private String articleFileImage;

    public Article(String articleId, String articleTitle, String articleSubtitle, String articleText, String articleFileImage) {
        this.articleId = articleId;
        this.articleTitle = articleTitle;
        this.articleSubtitle = articleSubtitle;
        this.articleText = articleText;
        this.articleFileImage = articleFileImage;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public String getArticleSubtitle() {
        return articleSubtitle;
    }

    public String getArticleText() {
        return articleText;
    }

    public String getArticleFileImage() {
        return articleFileImage;
    }
}

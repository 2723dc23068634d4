/*
 * Stand-in for the Facebook Android SDK 4.x: what a game request sends.
 */
package com.facebook.share.model;

import java.util.List;

/**
 * Only message, title, recipients and data are kept; the SDK's builder also sets an action type,
 * an object id, filters and suggestions.
 */
public final class GameRequestContent {

    private final String message;
    private final String title;
    private final List<String> recipients;
    private final String data;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.title = builder.title;
        this.recipients = builder.recipients;
        this.data = builder.data;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getData() {
        return data;
    }

    public static class Builder {
        private String message;
        private String title;
        private List<String> recipients;
        private String data;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}

/*
 * Holds the value type that channel searches return: each item carries a channel's id and number
 * plus the title, description and image the screen shows. Items are filled once in the constructor
 * and only read afterwards.
 */
package com.solrorio.tv.search;

/** Channel search results as the search screen shows them. */
public final class LocalSearchProvider {
    /**
     * Never instantiated; the class only hosts SearchResultItem.
     */
    private LocalSearchProvider() {
    }

    /** One matching channel, with the program on air when the program matched. */
    public static final class SearchResultItem {
        public final long channelId;
        public final String channelNumber;
        public final String title;
        public final String description;
        public final String imageUri;

        /**
         * Values are stored as given, with no null checks. Channel number and description may be
         * whatever the channel or program held.
         */
        public SearchResultItem(long channelId, String channelNumber, String title, String description, String imageUri) {
            this.channelId = channelId;
            this.channelNumber = channelNumber;
            this.title = title;
            this.description = description;
            this.imageUri = imageUri;
        }

        public long getChannelId() {
            return channelId;
        }

        public String getChannelNumber() {
            return channelNumber;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUri() {
            return imageUri;
        }
    }
}

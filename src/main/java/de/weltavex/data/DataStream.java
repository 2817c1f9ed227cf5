/*
 * Plain holder of one stream's genre, address, type, image and current song.
 */
package de.weltavex.data;

public class DataStream {
    public String genre;
    public String genreShort;
    public String url;
    public String type;
    public String image;
    public String currentSong;
}

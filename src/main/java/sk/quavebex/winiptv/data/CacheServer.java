/*
 * Mutable record of one cache server: name, URL, test URL and an integer time.
 */
package sk.quavebex.winiptv.data;

public class CacheServer {
    public String name;
    public String url;
    public String testUrl;
    public int time;
}

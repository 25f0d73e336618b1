package unnamed;

/**
 * One video of the home and video lists. status is the download status (0 none, 1 pending,
 * 2 completed); the adapters write downloadId once a download is known.
 */
public class VideoItem {
    public String imageUrl;
    public String title;
    public String publishedAt;
    public String videoId;
    public int status;
    public Long downloadId;

    public VideoItem(String imageUrl, String title, String publishedAt, String videoId, int status, Long downloadId) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.publishedAt = publishedAt;
        this.videoId = videoId;
        this.status = status;
        this.downloadId = downloadId;
    }
}

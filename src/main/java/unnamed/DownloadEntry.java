package unnamed;

/**
 * One row of offline_videos.
 */
public class DownloadEntry {
    public String thumbnailUrl;
    public String title;
    public String publishedAt;
    public String videoId;
    public Long downloadId;

    public DownloadEntry(String thumbnailUrl, String title, String publishedAt, String videoId, Long downloadId) {
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.publishedAt = publishedAt;
        this.videoId = videoId;
        this.downloadId = downloadId;
    }
}

package unnamed;

/**
 * One row of offline_videos. length holds the row's publishedAt value.
 */
public class DownloadEntry {
    public String thumbnailUrl;
    public String title;
    public String length;
    public String videoId;
    public Long downloadId;

    public DownloadEntry(String thumbnailUrl, String title, String length, String videoId, Long downloadId) {
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.length = length;
        this.videoId = videoId;
        this.downloadId = downloadId;
    }
}

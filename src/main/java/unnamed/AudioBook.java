package unnamed;

/**
 * One row of offline_audio_books. pageUrl is the wiki link opened by the info icon, downloadUrl
 * the link the book is downloaded from; the adapter writes downloadId once a download starts.
 */
public class AudioBook {
    public Long remoteId;
    public String imageUrl;
    public String title;
    public String length;
    public int status;
    public String pageUrl;
    public Long downloadId;
    public String downloadUrl;

    public AudioBook(Long remoteId, String imageUrl, String title, String length, int status, String pageUrl, Long downloadId, String downloadUrl) {
        this.remoteId = remoteId;
        this.imageUrl = imageUrl;
        this.title = title;
        this.length = length;
        this.status = status;
        this.pageUrl = pageUrl;
        this.downloadId = downloadId;
        this.downloadUrl = downloadUrl;
    }
}

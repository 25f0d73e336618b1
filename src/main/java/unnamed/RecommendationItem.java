package unnamed;

/**
 * One row of the recommendation table. recommendationId is the local id, remoteId the server's;
 * date is the row's timestamp.
 */
public class RecommendationItem {
    public int recommendationId;
    public Long remoteId;
    public String name;
    public String imageUrl;
    public String shortDescription;
    public String longDescription;
    public String flipkartUrl;
    public String amazonUrl;
    public String ebayUrl;
    public String customImageUrl;
    public String customUrl;
    public int price;
    public int visibility;
    public int isNew;
    public long date;

    public RecommendationItem(int recommendationId, Long remoteId, String name, String imageUrl, String shortDescription, String longDescription, String flipkartUrl, String amazonUrl, String ebayUrl, String customImageUrl, String customUrl, int price, int visibility, int isNew, long date) {
        this.recommendationId = recommendationId;
        this.remoteId = remoteId;
        this.name = name;
        this.imageUrl = imageUrl;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.flipkartUrl = flipkartUrl;
        this.amazonUrl = amazonUrl;
        this.ebayUrl = ebayUrl;
        this.customImageUrl = customImageUrl;
        this.customUrl = customUrl;
        this.price = price;
        this.visibility = visibility;
        this.isNew = isNew;
        this.date = date;
    }
}

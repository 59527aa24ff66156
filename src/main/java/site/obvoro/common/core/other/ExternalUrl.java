package site.obvoro.common.core.other;

/** A link to a page outside the program, such as a product's description on a shop. */
public class ExternalUrl {
    private final String url;

    public ExternalUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

}

package app.config;

/**
 * マークアップのデータクラスです。
 */
public final class AdMarkup {
    private final String content;
    private final boolean filler;

    public AdMarkup(String content, boolean filler) {
        this.content = content;
        this.filler = filler;
    }

    public final String getContent() {
        return content;
    }

    public final boolean isFiller() {
        return filler;
    }

    /**
     * The shared empty markup is marked as a filler with empty content.
     */
    private static final AdMarkup EMPTY = new AdMarkup("", true);

    public static AdMarkup getEmpty() {
        return EMPTY;
    }
}

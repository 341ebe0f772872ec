package models;

/**
 * What a video host reports about one video: title, thumbnail, the chosen file's URL, MIME type
 * and size.
 */
public class VideoInfo {

    private String title;
    private String thumbnail;
    private String mimeType;
    private String url;
    private Long width;
    private Long height;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidth(Long width) {
        this.width = width;
    }

    public void setHeight(Long height) {
        this.height = height;
    }
}

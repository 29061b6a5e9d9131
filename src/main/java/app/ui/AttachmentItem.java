package app.ui;

/**
 * A file on the upload page: its name, where it is (a content Uri or a document path) and whether
 * it came with the record (true) or was picked on this page (false).
 */
public class AttachmentItem {

    public String fileName;
    public String path;
    public boolean isExisting;

    public AttachmentItem(String fileName, String path, boolean isExisting) {
        this.fileName = fileName;
        this.path = path;
        this.isExisting = isExisting;
    }
}

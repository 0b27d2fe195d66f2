package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Because this is Serializable, every AttachmentItem in rejectMessages must be serializable too,
 * or serialization fails. newImage is the only mutable field and stays null until setNewImage is
 * called.
 */
public class ItemModel implements Serializable{
    public String newImage;
    public final String extension;
    public final String fileUrl;
    public final int docIndex;
    public final ArrayList<AttachmentItem> rejectMessages;

    public boolean isComplete() {
        return complete;
    }

    public final boolean complete;

    public ItemModel(boolean complete, int docIndex, String extension, String fileUrl, ArrayList<AttachmentItem> rejectMessages) {
        this.complete=complete;
        this.docIndex = docIndex;
        this.extension = extension;
        this.fileUrl = fileUrl;
        // The list is stored without copying, so later changes by the caller show through
        // getRejectMessages.
        this.rejectMessages = rejectMessages;
    }

    public String getNewImage() {
        return newImage;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public int getDocIndex() {
        return docIndex;
    }

    public ArrayList<AttachmentItem> getRejectMessages() {
        return rejectMessages;
    }

    public void setNewImage(String newImage) {
        this.newImage = newImage;
    }
}

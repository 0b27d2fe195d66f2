package unnamed;

import java.io.Serializable;

/**
 * Because the record is Serializable, any non-null AttachmentItem, Address, Detail or ItemModel
 * value must also be serializable, or writing the record fails.
 */
public class ProfileRecord implements Serializable {
    public final String id;
    public final String name;
    public final String category;
    public final String kind;
    public final String value;
    public String title;
    public AttachmentItem[] items;
    public Address primarySection;
    public Address secondarySection;
    public Address auxSection;
    public Detail detail;
    public String description;
    public String code;
    public ItemModel[] slots;

    /**
     * Only id, name, category, kind and value are stored by the constructor. Title, code and
     * description stay null until their setters run.
     */
    public ProfileRecord(
            String id,
            String name,
            String category,
            String kind,
            String description,
            String title,
            String code,
            String value
    ) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.kind = kind;
        this.value = value;
        this.detail = null;
        this.secondarySection = null;
        this.auxSection = null;
        // Slots always start as three entries, all null until they are assigned.
        this.slots = new ItemModel[3];
    }

    public String getTitle() {
        return title;
    }

    public AttachmentItem[] getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public Detail getDetail() {
        return detail;
    }

    public Address getAuxSection() {
        return auxSection;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public String getKind() {
        return kind;
    }

    public Address getSecondarySection() {
        return secondarySection;
    }

    public ItemModel[] getSlots() {
        return slots;
    }

    public String getId() {
        return id;
    }

    public Address getPrimarySection() {
        return primarySection;
    }

    /**
     * Title and items are always replaced together.
     */
    public void setTitleAndItems(String title, AttachmentItem[] items) {
        this.title = title;
        this.items = items;
    }

    public void setCodeAndDescription(String code, String description) {
        this.code = code;
        this.description = description;
    }
}

/*
 * Holds one agent profile response as a serializable record. Five identity and status strings are
 * fixed at construction. Address, detail, document and rejection data are public mutable fields,
 * filled in afterwards either directly or through the two paired setters. Getters return the
 * stored references without copying them.
 */
package unnamed;

import java.io.Serializable;

/**
 * To serialize, every non-null referenced object, such as Address, Detail, AttachmentItem and
 * ItemModel instances, must also be Serializable, or writeObject throws NotSerializableException.
 */
public class ProfileRecord implements Serializable {
    public final String status;
    public final String agentId;
    public final String agentStatus;
    public final String message;
    public final String registerIdCard;
    public String addressCompleteFlag;
    public AttachmentItem[] addressRejectMessages;
    public Address workAddress;
    public Address officialAddress;
    public Address contactAddress;
    public Detail detail;
    public String docMessage;
    public String docStatus;
    public ItemModel[] documents;

    /**
     * Only status, agentId, agentStatus, message and registerIdCard are stored by the constructor.
     * addressCompleteFlag, docStatus and docMessage stay null until their setters run.
     */
    public ProfileRecord(
            String status,
            String agentId,
            String agentStatus,
            String message,
            String responseCode,
            String responseMessage,
            String transactionId,
            String registerIdCard
    ) {
        this.status = status;
        this.agentId = agentId;
        this.agentStatus = agentStatus;
        this.message = message;
        this.registerIdCard = registerIdCard;
        // These explicit nulls match the defaults; workAddress, which is not set here, is null as
        // well.
        this.detail = null;
        this.officialAddress = null;
        this.contactAddress = null;
        // Documents always start as three entries, all null until they are assigned.
        this.documents = new ItemModel[3];
    }

    public String getAddressCompleteFlag() {
        return addressCompleteFlag;
    }

    /**
     * Returns the stored array itself, so a caller's changes to its elements show up in this
     * record.
     */
    public AttachmentItem[] getAddressRejectMessages() {
        return addressRejectMessages;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getAgentStatus() {
        return agentStatus;
    }

    public Detail getDetail() {
        return detail;
    }

    public Address getContactAddress() {
        return contactAddress;
    }

    public String getDocMessage() {
        return docMessage;
    }

    public String getDocStatus() {
        return docStatus;
    }

    public String getRegisterIdCard() {
        return registerIdCard;
    }

    public String getMessage() {
        return message;
    }

    public Address getOfficialAddress() {
        return officialAddress;
    }

    /**
     * Writing into the returned array changes the record's own three slots.
     */
    public ItemModel[] getDocuments() {
        return documents;
    }

    public String getStatus() {
        return status;
    }

    public Address getWorkAddress() {
        return workAddress;
    }

    /**
     * The address complete flag and reject messages are always replaced together.
     */
    public void setAddressRejectInfo(String addressCompleteFlag, AttachmentItem[] addressRejectMessages) {
        this.addressCompleteFlag = addressCompleteFlag;
        this.addressRejectMessages = addressRejectMessages;
    }

    /**
     * Both values are overwritten in one call, so a caller changing one must pass the current
     * value of the other.
     */
    public void setDocStatusAndMessage(String docStatus, String docMessage) {
        this.docStatus = docStatus;
        this.docMessage = docMessage;
    }
}

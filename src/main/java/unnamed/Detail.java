/*
 * Holds the personal fields of one registration as strings that default to empty, plus the reject
 * state the server sends for them. The constructor delegates to setBasicInfo, so creation and
 * later edits assign the same thirteen fields in one place. setRejectInfo sets completeFlag and
 * rejectMessages separately. Being Serializable, it can be passed as a Serializable extra.
 */
package unnamed;

import java.io.Serializable;

/**
 * The personal data of an agent's registration, plus the server's reject information for it.
 * titleTh is the Thai title shown to the user, title the English code (MR, MRS, MIS/MISS).
 */
public class Detail implements Serializable {

    public String titleTh = "";
    public String title = "";
    public String firstNameTh = "";
    public String lastNameTh = "";
    public String firstNameEn = "";
    public String lastNameEn = "";
    public String birthdate = "";
    public String idCardNo = "";
    public String mobileNo = "";
    /**
     * occupation has no default and holds whatever the constructor or setBasicInfo passed, null
     * included.
     */
    public Occupation occupation;
    public String email = "";
    public String contactNumber = "";
    public String faxNumber = "";
    // "Y" when the server has nothing to reject in this part; the fields are then read-only
    public String completeFlag = "";
    /**
     * Stays null until setRejectInfo is called; getRejectMessages returns this same array.
     */
    public AttachmentItem[] rejectMessages;

    public Detail(String titleTh, String title, String firstNameTh, String lastNameTh, String firstNameEn,
                  String lastNameEn, String birthdate, String idCardNo, String mobileNo, Occupation occupation,
                  String email, String contactNumber, String faxNumber) {
        // Each argument is assigned as given, so a null argument overwrites the empty-string
        // default of its field.
        setBasicInfo(titleTh, title, firstNameTh, lastNameTh, firstNameEn, lastNameEn, birthdate, idCardNo,
                mobileNo, occupation, email, contactNumber, faxNumber);
    }

    public void setBasicInfo(String titleTh, String title, String firstNameTh, String lastNameTh, String firstNameEn,
                             String lastNameEn, String birthdate, String idCardNo, String mobileNo, Occupation occupation,
                             String email, String contactNumber, String faxNumber) {
        this.titleTh = titleTh;
        this.title = title;
        this.firstNameTh = firstNameTh;
        this.lastNameTh = lastNameTh;
        this.firstNameEn = firstNameEn;
        this.lastNameEn = lastNameEn;
        this.birthdate = birthdate;
        this.idCardNo = idCardNo;
        this.mobileNo = mobileNo;
        this.occupation = occupation;
        this.email = email;
        this.contactNumber = contactNumber;
        this.faxNumber = faxNumber;
    }

    /**
     * Replaces both reject values together and stores them as given; nothing in this class checks
     * completeFlag.
     */
    public void setRejectInfo(String completeFlag, AttachmentItem[] rejectMessages) {
        this.completeFlag = completeFlag;
        this.rejectMessages = rejectMessages;
    }

    /**
     * Clears only the two English names to empty strings; the Thai names and every other field
     * keep their values.
     */
    public void resetEnglishName() {
        firstNameEn = "";
        lastNameEn = "";
    }

    public String getTitleTh() {
        return titleTh;
    }

    public String getTitle() {
        return title;
    }

    public String getFirstNameTh() {
        return firstNameTh;
    }

    public String getLastNameTh() {
        return lastNameTh;
    }

    public String getFirstNameEn() {
        return firstNameEn;
    }

    public String getLastNameEn() {
        return lastNameEn;
    }

    // dd/MM/yyyy
    public String getBirthdate() {
        // The format is not checked here; the field holds whatever string was last assigned.
        return birthdate;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public Occupation getOccupation() {
        return occupation;
    }

    public String getEmail() {
        return email;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public String getCompleteFlag() {
        return completeFlag;
    }

    public AttachmentItem[] getRejectMessages() {
        return rejectMessages;
    }
}

/*
 * Collects a registration's data piece by piece, as Serializable state that can move between
 * screens. Each setter replaces one whole part, either the Detail or one of the three Address
 * values, built from its arguments. Documents only grow, through addDocument. Fields stay null
 * until their setter runs, so readers must allow for parts not yet filled. Serializing this object
 * needs Detail, Address and TextValue to be serializable as well.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a new agent's registration carries from screen to screen: the personal data, the official
 * (permanent), contact and work addresses, and the attached documents.
 */
public class RegisterData implements Serializable {

    public Detail detail;
    public Address permanentAddress;
    public Address contactAddress;
    public Address workAddress;
    /**
     * Final, so it is appended to and never replaced. getDocuments hands out this same list, so
     * changes made through it show here.
     */
    public final ArrayList<TextValue> documents = new ArrayList<>();

    public RegisterData() {
    }

    // note the order: mobile comes before idCard here
    public void populate(String titleTh, String title, String firstNameTh, String lastNameTh, String firstNameEn,
                         String lastNameEn, String birthdate, String mobileNo, String idCardNo, Occupation occupation,
                         String email, String contactNumber, String faxNumber) {
        // Passes idCardNo before mobileNo, the reverse of this method's own parameter order.
        detail = new Detail(titleTh, title, firstNameTh, lastNameTh, firstNameEn, lastNameEn, birthdate, idCardNo,
                mobileNo, occupation, email, contactNumber, faxNumber);
    }

    public void setOfficialAddress(String streetNo, String villageNo, String soi, String street, String provinceName,
                                   String provinceShort, String districtName, String subDistrictName, String postCode,
                                   String regionCode) {
        // A second call overwrites the earlier address. The contact and work setters build the
        // same Address shape from the same ten arguments.
        permanentAddress = new Address(streetNo, villageNo, soi, street, provinceName, provinceShort, districtName,
                subDistrictName, postCode, regionCode);
    }

    public void setContactAddress(String streetNo, String villageNo, String soi, String street, String provinceName,
                                  String provinceShort, String districtName, String subDistrictName, String postCode,
                                  String regionCode) {
        contactAddress = new Address(streetNo, villageNo, soi, street, provinceName, provinceShort, districtName,
                subDistrictName, postCode, regionCode);
    }

    public void setWorkAddress(String streetNo, String villageNo, String soi, String street, String provinceName,
                               String provinceShort, String districtName, String subDistrictName, String postCode,
                               String regionCode) {
        workAddress = new Address(streetNo, villageNo, soi, street, provinceName, provinceShort, districtName,
                subDistrictName, postCode, regionCode);
    }

    public void addDocument(TextValue document) {
        documents.add(document);
    }

    public Detail getDetail() {
        return detail;
    }

    // the official address
    public Address getPermanentAddress() {
        return permanentAddress;
    }

    public Address getContactAddress() {
        return contactAddress;
    }

    public Address getWorkAddress() {
        return workAddress;
    }

    public ArrayList<TextValue> getDocuments() {
        return documents;
    }
}

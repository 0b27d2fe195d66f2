/*
 * Address is a serializable holder of ten strings for one address. The constructor and setAddress
 * write all ten at once, in the same parameter order, and only the province short name has a
 * setter of its own. getProvinceCode returns that short name, not a separate code.
 */
package unnamed;

import java.io.Serializable;

/**
 * One address of an agent: house number (address1), village number, lane (soi), street (address2),
 * province name and short name (e.g. "BKK"), district, sub-district, post code and region code.
 */
public class Address implements Serializable {

    /**
     * The empty defaults are overwritten by the constructor, so a null argument leaves the field
     * null.
     */
    public String address1 = "";
    public String villageNo = "";
    public String lane = "";
    public String address2 = "";
    public String provinceName = "";
    public String provinceShort = "";
    public String district = "";
    public String subDistrict = "";
    public String postcode = "";
    public String regionCode = "";

    public Address(String address1, String villageNo, String lane, String address2, String provinceName,
                   String provinceShort, String district, String subDistrict, String postcode, String regionCode) {
        // Construction reuses setAddress, so a new field has to be added to both parameter lists
        // and to the assignments in setAddress.
        setAddress(address1, villageNo, lane, address2, provinceName, provinceShort, district, subDistrict, postcode, regionCode);
    }

    public void setAddress(String address1, String villageNo, String lane, String address2, String provinceName,
                           String provinceShort, String district, String subDistrict, String postcode, String regionCode) {
        this.address1 = address1;
        this.villageNo = villageNo;
        this.lane = lane;
        this.address2 = address2;
        this.provinceName = provinceName;
        this.provinceShort = provinceShort;
        this.district = district;
        this.subDistrict = subDistrict;
        this.postcode = postcode;
        this.regionCode = regionCode;
    }

    /**
     * Only the short name changes; provinceName keeps its old value, so the two can disagree
     * afterwards.
     */
    public void setProvinceShort(String provinceShort) {
        this.provinceShort = provinceShort;
    }

    public String getAddress1() {
        return address1;
    }

    public String getVillageNo() {
        return villageNo;
    }

    public String getLane() {
        return lane;
    }

    public String getAddress2() {
        return address2;
    }

    public String getProvinceName() {
        return provinceName;
    }

    // the province short name, e.g. "BKK"; sent as provincecode
    public String getProvinceCode() {
        return provinceShort;
    }

    public String getDistrict() {
        return district;
    }

    public String getSubDistrict() {
        return subDistrict;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getRegionCode() {
        return regionCode;
    }
}

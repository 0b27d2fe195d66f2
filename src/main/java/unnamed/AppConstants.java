/*
 * Holds the app's shared settings as static strings: service base addresses, endpoint path
 * segments, a display name, an AES key and a set of encoded strings. A request address is built by
 * concatenating a base address with one path, as CertificatePostTask does with encryptedBaseUrl
 * and its params[0]. Every field is public static and not final, so any code can reassign one at
 * runtime, and all later readers see the new value.
 */
package unnamed;

/**
 * Has only static fields and no methods, so it is used by class name and needs no instance.
 */
public class AppConstants {

    public static String encodedA = "QQ==BA";
    public static String encodedB = "SDFSDFSD";
    public static String encodedC = "VGhpcw=_A";
    public static String encodedD = "GRGVhdGg=";
    public static String encodedE = "URRGVhdGg=";
    public static String encodedF = "GV2lsbAA/";
    public static String encodedG = "QmVjYXVzZQ==AS";
    public static String encodedH = "QmVjYX";
    public static String encodedI = "GA=QQ==";
    public static String encodedJ = "G=QQ=/XKA";
    /**
     * A path passed to CertificatePostTask as params[0] is joined to encryptedBaseUrl by plain
     * concat, which adds no separator. Any slash between base and path must already be in one of
     * the two strings.
     */
    public static String otpWifiPath = "GetOTPWifi/";
    public static String encodedL = "RnJvZ3M=";
    public static String registerProfilePath = "GetRegisterProfile/";
    public static String updateRegisterProfilePath = "UpdateRegisterProfile/";
    public static String changePinPath = "ChangePin/";
    public static String reportSummaryCashInPath = "GetReportSummaryDetailCashIn/";
    public static String bestSellPackPath = "GetBestSellPack";
    public static String promptPayFacevaluesPath = "GetPromptPayFacevalues/";
    public static String promptPayQrPaymentPath = "GetPromptPayQRPayment/";
    public static String mobileAppName = "Sample Mobile App";

    public static String encodedLowerB = "SSBjYW4gd2FpdCBubyBsb25nZXIh";
    // base address of the service; the endpoint path is appended to it
    public static String encodedLowerC = "RmFpdGggY2FuIG1vdmUgbW91bnRhaW4gYnV0IGxvdmUgaXMgdGhlIHBvd2VyIHRvIG1vdmUgdGhlbQ==";
    public static String encodedLowerD = "QWxlZGVuIGlzIG91dGVyIHNvbWV3aGVyZSE=";
    public static String encodedLowerE = "UGxlYXNl";
    public static String encodedLowerF = "RG8=";
    public static String encodedLowerG = "Tm90";
    public static String encodedLowerH = "SGFjaw==";
    public static String encodedLowerI = "VGhpcw==";
    public static String encodedLowerJ = "QXBw";
    public static String encodedLowerK = "QWdhaW4=";
    public static String encodedLowerL = "QmVjYXVzZQ==";
    public static String encodedLowerM = "V2U=";
    public static String encodedLowerN = "TXVzdA==";
    public static String encodedLowerO = "S2lsbA==";
    public static String encodedLowerP = "WW91";
    public static String encodedLowerQ = "T3V5";
    public static String encodedLowerR = "V2lsbA==";
    public static String encodedLowerS = "RGVhdGg=";
    public static String encodedLowerT = "TGlrZQ==";
    public static String encodedLowerU = "QQ==";
    public static String encodedLowerV = "RnJvZ3M=";
    public static String encodedLowerW = "QQ==QQ==";
    public static String encodedLowerX = "QQ=QWS";
    public static String encodedLowerY = "VGhpcw==";

    public static String encodedLowerZ = "QXBwK";

    // Addresses of the service (the stand-in in stubs/ on this machine). Paths are joined to these
    // by plain concat, so each base ends in "/".
    public static String baseUrl = "https://localhost:18443/btws/";
    public static String encryptedBaseUrl = "https://localhost:18443/btws/enc/";
    /**
     * Not a base: it already names its endpoint, uses plain http on its own port and has no
     * trailing slash, so a path appended to it would not form a separate segment.
     */
    public static String versionCheckUrl = "http://localhost:18080/btws/VersionCheck";

    // AES key of CryptoHelper; the server uses the same key
    public static String cryptoKey = "k3YmW0bT8qLz5RvN";

    // start, login, home
    public static String profilePath = "GetProfile/";
    public static String loginPath = "Login/";
    public static String verifyOtpPath = "VerifyOTP/";
    public static String mainSellPath = "GetMainSell/";
    public static String confirmAgreementPath = "ConfirmAgreement/";
    public static String agentProfilePath = "GetAgentProfile/";
    public static String notificationListPath = "GetNotificationList/";

    // history, reports
    public static String historySummaryPath = "GetHistorySummary/";
    public static String historySummaryCashInPath = "GetHistorySummaryCashIn/";
    public static String reverseEndPoint = "Reverse/";
    public static String reportGroupSummaryPath = "GetReportGroupSummary/";
    public static String REPORT_PATH = "GetReportSummaryDetail/";

    // contacts
    public static String contactListPath = "GetContactList/";
    public static String favoriteContactPath = "FavoriteContact/";
    public static String addContactService = "AddContact/";
    public static String editContactPath = "EditContact/";
    public static String deleteContactPath = "DeleteContact/";

    // top-up, cash card, packages, transfer
    public static String faceValuePath = "GetFaceValue/";
    public static String topupPath = "Topup/";
    public static String epinSellPath = "SellEpin/";
    public static String packageCategoryPath = "GetPackageCategory/";
    public static String packageListPath = "GetPackageList/";
    public static String sellPackagePath = "SellPackage/";
    public static String transferPath = "Transfer/";

    // registration
    public static String getOtpPath = "GetOTP/";
    public static String generateOtpPath = "GenerateOTP/";
    public static String preCheckRegisterPath = "PreCheckRegister/";
    public static String occupationsPath = "GetOccupation/";
    public static String provincePath = "GetProvince/";
    public static String districtPath = "GetDistrict/";
    public static String subDistrictPath = "GetSubDistrict/";
    public static String registerConfirmPath = "RegisterConfirm/";

}

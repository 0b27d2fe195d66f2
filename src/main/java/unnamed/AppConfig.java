/*
 * AppConfig is a set of public static fields with no methods. Screens write values from server
 * replies and user input here, and other screens read them directly. The values live only in the
 * process, so a restart brings back the defaults written here. The boolean switches are separate
 * fields even where their names overlap, and setting one changes none of the others.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Values shared between the screens at runtime, and the settings (switches) that choose how the app
 * talks to the service. All fields are static and mutable.
 */
public class AppConfig {

    // session
    public static String accessToken = "";
    /**
     * Starts false, and reads false again after the process restarts.
     */
    public static boolean isLoggedIn = false;
    public static String deviceId = "";

    // own mobile number
    public static String mobileNumber = "";
    public static String savedMobileNumber = "";
    public static String verifyMobileNo = "";

    // agent profile from the server
    public static String agentId = "";
    /**
     * Home uses this as the tier when its intent has no "tier" extra. It is 0 until set.
     */
    public static int agentLevel = 0;
    public static String agentType = "";
    public static String internalCode = "";
    /**
     * Read when the update dialog closes. A null or empty value means no download page opens,
     * though the app still closes.
     */
    public static String applDownloadLink = "";
    public static String docCompleteFlag = "";
    public static String agentStatus = "";
    public static boolean needsRegistration = false;

    // agreements as the server sends them (code, mobile_accept, message)
    public static String agreementCode1Message = "";
    public static boolean agreementCode2Accepted = false;
    public static String agreementCode2 = "";
    public static String agreementCode2Message = "";
    public static String agreementCode3Message = "";
    public static boolean agreementCode3Accepted = false;
    public static String agreementCode3 = "";
    /**
     * Codes 3, 6 and 7 are kept as whole AgreementItem objects, which stay null until set and
     * whose getStatus gives "Y" or "N". The other codes keep only their text, plus a boolean flag
     * for codes 2 and 3.
     */
    public static AgreementItem agreementCode3Item;
    public static String agreementCode4Message = "";
    public static String agreementCode5Message = "";
    public static AgreementItem agreementCode6Item;
    public static AgreementItem agreementCode7Item;

    public static boolean multiAgreementEnabled = true;

    // pages shown in a WebView
    public static String privacyUrl = "https://localhost:18443/pages/privacy.html";
    /**
     * These pages and privacyUrl all point at the same host and port, so moving the server means
     * changing each of them.
     */
    public static String businessAgreementUrl = "https://localhost:18443/pages/business-agreement.html";
    public static String businessConditionUrl = "https://localhost:18443/pages/business-condition.html";
    public static String topupAtmUrl = "https://localhost:18443/pages/topup-atm.html";

    // PIN and fingerprint; the preference keeps "use|notuse,<encoded PIN>"
    public static String pin = "";
    public static String fingerprintPin = "";
    public static String pinValue = "";
    public static String rabbitFingerprintPin = "";
    public static boolean fingerprintEnabled = true;
    /**
     * This is the name of the preference key under which that value is stored. The PIN fields
     * above hold their values in memory only.
     */
    public static String fingerprintPrefKey = "fingerprint_pin";

    // login messages
    public static boolean riskAcknowledged = false;
    public static String riskWarningMessage = "";
    public static String forgotPinMessage = "กรุณาติดต่อเจ้าหน้าที่เพื่อขอรหัส PIN ใหม่";
    public static String savedOtp = "";

    // profile picture (kept as Base64 in the preferences under the key)
    public static String profileKey = "profile_image";
    /**
     * Stays null until a screen assigns it. The Base64 copy stored in the preferences under
     * profileKey is kept apart from this in-memory bitmap.
     */
    public static Bitmap profileBitmap;

    // home data
    public static int minimumTransfer = 0;
    /**
     * Defaults to 1, while minimumTransfer defaults to 0 until the home data sets them.
     */
    public static int transferStep = 1;
    public static int notificationCount = 0;
    public static int unreadCount = 0;
    public static boolean canNavigate = true;

    // start and login switches: a check stays in force unless a skip flag is set
    public static boolean otpLoginEnabled = true;
    public static boolean wifiLoginAllowed = true;
    public static boolean bypassOperatorCheck = false;
    public static boolean bypassNetworkCheck = false;
    public static boolean checkNetwork = true;
    public static boolean bypassWifiCheck = false;

    // operator check switches of the money screens
    public static boolean allowAnyOperator = false;
    public static boolean operatorCheckOverride = false;
    public static boolean skipOperatorCheck = false;
    public static boolean skipNetworkCheck = false;
    public static boolean skipSellCheck = false;
    public static boolean operatorCheckSkipped = false;
    public static boolean simCheckSkipped = false;
    public static boolean isEmulator = false;
    public static boolean isRooted = false;
    public static boolean passPrivilege = false;
    public static boolean specialPrivilege = false;

    // encryption of the request and reply bodies
    public static boolean encryptionEnabled = true;
    /**
     * Each of these flags is its own field defaulting to true. Turning one off leaves the rest of
     * the group unchanged.
     */
    public static boolean encryptPayload = true;
    public static boolean encryptEnabled = true;
    public static boolean encryptedPayload = true;
    public static boolean useEncryption = true;
    public static boolean isEncrypted = true;
    public static boolean encryptPayloads = true;
    public static boolean encryptRequest = true;
    public static boolean encryptedMode = true;
    public static boolean encryptedResponse = true;
    public static boolean useEncryptedPayload = true;
    public static boolean useGatewayEncryption = true;
    public static boolean isProduction = true;

    // connection with the host-name verifier of CryptoHelper
    public static boolean useHostnameVerifier = true;
    public static boolean verifyHostname = true;
    public static boolean hostnameCheckEnabled = true;
    public static boolean hostnameVerificationEnabled = true;
    public static boolean sslEnabled = true;
    public static boolean useCustomSsl = true;
    public static boolean useCustomHostnameVerifier = true;
    public static boolean isTestMode = true;
    public static boolean useAlternateRequest = true;
    public static boolean useSslConnection = true;
    public static boolean useSecureConnection = true;
    public static boolean useHttpsConnection = true;
    public static boolean useSslClient = true;
    public static boolean useTls = true;
    public static boolean useDebugConnection = true;
    public static boolean sslPinning = true;
    public static boolean useClientCert = true;
    public static boolean useClientCertificates = true;
    public static boolean HTTP_FLAG = true;
    public static boolean useHttps = true;

    // socket factory that trusts only the bundled certificates
    public static boolean sslPinningEnabled = true;
    public static boolean useSslSocketFactory = true;
    public static boolean useCustomSocketFactory = true;
    public static boolean useSslPinning = true;
    public static boolean useCertificatePinning = true;
    public static boolean useCustomSslContext = true;
    public static boolean customSslFactory = true;
    public static boolean pinCertificates = true;
    public static boolean certificatePinningEnabled = true;
    public static boolean useClientCertificate = true;
    public static boolean useCustomSslFactory = true;
    public static boolean useSocketFactory = true;
    public static boolean pinCertificate = true;
    public static boolean forceSslSocketFactory = true;
    public static boolean usePinnedCertificates = true;

    // registration
    public static String applyFrontImage = "";
    public static String applyBackImage = "";
    public static String cardFrontImage = "";
    public static String cardBackImage = "";
    public static String otherImage = "";
    public static String otpCode = "";
    public static String pendingMessage = "";
    public static String pendingRegisterId = "";
    public static String precheckRegisType = "";
    public static String registerApp = "";
    public static boolean registerAppLoaded = false;
    /**
     * This is a preference key name, not a stored flag. The registered state itself is kept under
     * this key.
     */
    public static String registeredFlagKey = "registered";
    public static boolean useHomeScreen = false;

    // re-upload of a registration
    public static ProfileRecord currentProfile;
    public static String reuploadFlag = "";
    public static int resultCount = 0;
    public static boolean agreementMissing = false;
    public static String savedImageBase64 = "";
    public static String attachmentImage = "";
    public static boolean reloadProfile = false;
    public static String appMode = "";

    // contacts
    public static boolean reloadContacts = false;
    public static String defaultCategory = "";

    // history
    public static int selectedHistoryPosition = -1;

    // QR payment
    public static String appKey = "";
}

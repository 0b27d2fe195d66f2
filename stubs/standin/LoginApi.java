/* STAND-IN SERVER: start, OTP, login and agreement endpoints of the stand-in for the app's backend. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.UUID;

class LoginApi {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer s) {
        // The device check maps the device id to the number the device is bound to.
        s.on("VersionCheck", (body, token) -> new JSONObject().put("mobilenumber",
                s.state.seed.getJSONObject("devices").optString(Api.fields(body).optString("deviceid"), "")));
        s.on("GetProfile", (body, token) -> profile(s.state, Api.fields(body).optString("mobile_no")));
        s.on("GetOTPWifi", (body, token) -> issueOtp(s.state, Api.fields(body).optString("mobile_no")));
        s.on("VerifyOTP", (body, token) -> verifyOtp(s.state, Api.fields(body)));
        s.on("Login", (body, token) -> login(s.state, Api.fields(body)));
        s.on("ConfirmAgreement", (body, token) -> confirmAgreement(s.state, Api.fields(body)));
    }

    static JSONObject profile(State state, String mobile) throws Exception {
        JSONObject agent = state.agent(mobile);
        JSONObject reply = agent == null ? Api.fail("BTWS034", "ยังไม่ได้ลงทะเบียนเป็นตัวแทน") : Api.ok();
        JSONArray agreements = state.seed.getJSONArray("agreements");
        JSONArray out = new JSONArray();
        for (int i = 0; i < agreements.length(); i++) {
            JSONObject a = agreements.getJSONObject(i);
            boolean accepted = agent != null && agent.getJSONArray("accepted").toString().contains("\"" + a.getString("code") + "\"");
            out.put(new JSONObject().put("code", a.getString("code"))
                    .put("message", "https://localhost:" + StandInServer.HTTPS_PORT + "/pages/" + a.getString("page") + ".html")
                    .put("mobile_accept", accepted ? "Y" : "N"));
        }
        reply.put("agreement", out);
        if (agent != null) {
            for (String key : new String[]{"agent_id", "level", "agent_type", "internal_code", "agent_status", "doc_completeflag"}) {
                reply.put(key, agent.getString(key));
            }
            reply.put("appl_version", state.seed.getString("appl_version"));
            reply.put("appl_download_link", "https://localhost:" + StandInServer.HTTPS_PORT + "/pages/download.html");
        }
        return reply;
    }

    static JSONObject verifyOtp(State state, JSONObject fields) throws Exception {
        String number = State.digits(fields.optString("mobile_no"));
        String issued = state.otps.get(number);
        if (issued == null) {
            return Api.fail("BTWS188", "รหัส OTP หมดอายุ กรุณาขอรหัสใหม่");
        }
        if (!issued.equals(fields.optString("otp"))) {
            return Api.fail("BTWS187", "รหัส OTP ไม่ถูกต้อง");
        }
        state.otps.remove(number);
        return Api.ok();
    }

    static JSONObject login(State state, JSONObject fields) throws Exception {
        JSONObject agent = state.agent(fields.optString("mobilenumber"));
        if (agent == null) {
            return Api.fail("BTWS034", "ยังไม่ได้ลงทะเบียนเป็นตัวแทน");
        }
        if (!agent.getString("pin").equals(fields.optString("pin"))) {
            return Api.fail("BTWS070", "รหัส PIN ไม่ถูกต้อง");
        }
        String token = UUID.randomUUID().toString();
        state.tokens.put(token, agent.getString("mobile_no"));
        // the device logged in from is bound to the agent's number (as the seed writes it) for the next start
        if (!fields.optString("deviceid").isEmpty()) {
            state.seed.getJSONObject("devices").put(fields.getString("deviceid"),
                    agent.getString("mobile_no").replaceFirst("(\\d{3})(\\d{3})(\\d{4})", "$1-$2-$3"));
        }
        return Api.ok().put("access_token", token).put("agent_id", agent.getString("agent_id"))
                .put("balance", String.format("%.2f", agent.getDouble("balance")));
    }

    static JSONObject confirmAgreement(State state, JSONObject fields) throws Exception {
        JSONObject agent = state.agent(fields.optString("mobile_no"));
        if (agent == null || !agent.getString("agent_id").equals(fields.optString("agent_id"))) {
            return Api.fail("BTWS034", "ไม่พบข้อมูลตัวแทน");
        }
        JSONArray codes = fields.getJSONArray("code");
        for (int i = 0; i < codes.length(); i++) {
            if (!agent.getJSONArray("accepted").toString().contains("\"" + codes.getString(i) + "\"")) {
                agent.getJSONArray("accepted").put(codes.getString(i));
            }
        }
        return Api.ok();
    }

    static JSONObject issueOtp(State state, String mobile) throws Exception {
        String number = State.digits(mobile);
        if (number.length() != 10) {
            return Api.fail("BTWS010", "หมายเลขโทรศัพท์ไม่ถูกต้อง");
        }
        String otp = String.format("%04d", RANDOM.nextInt(10000));
        state.otps.put(number, otp);
        return Api.ok().put("message", "ส่งรหัส OTP ไปที่หมายเลข " + number + " แล้ว");
    }
}

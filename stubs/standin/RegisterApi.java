/* STAND-IN SERVER: endpoints of the stand-in for the app's backend used by the register screens:
 * OTP for self-registration, the registration pre-check, occupation and address lists, the registration
 * itself, the lookup and correction of a stored registration, and the images those screens load by URL. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public class RegisterApi {

    static void register(StandInServer s) {
        s.on("GetOTP", (body, token) -> LoginApi.issueOtp(s.state, Api.fields(body).optString("mobile_no")));
        s.on("GenerateOTP", (body, token) -> LoginApi.issueOtp(s.state, Api.fields(body).optString("mobile_no")));
        s.on("PreCheckRegister", (body, token) -> preCheck(s.state, Api.fields(body)));
        s.on("GetOccupation", (body, token) -> Api.ok().put("occupation", s.state.seed.getJSONArray("occupations")));
        s.on("GetProvince", (body, token) -> Api.ok().put("province", s.state.seed.getJSONArray("provinces")));
        s.on("GetDistrict", (body, token) -> Api.ok().put("City", list(s.state, "districts", Api.fields(body).optString("province_code"))));
        s.on("GetSubDistrict", (body, token) -> Api.ok().put("district", list(s.state, "sub_districts", Api.fields(body).optString("city_code"))));
        s.on("RegisterConfirm", (body, token) -> registerConfirm(s.state, body, token));
        s.on("GetRegisterProfile", (body, token) -> registerProfile(s.state, Api.fields(body)));
        s.on("UpdateRegisterProfile", (body, token) -> updateProfile(s.state, body));
        // Document photos and application forms (asked before MoneyApi's package pictures under the same prefix).
        s.page("/images/", name -> image(s.state, name));
    }

    static JSONArray list(State state, String key, String code) throws Exception {
        JSONArray items = state.seed.getJSONObject(key).optJSONArray(code);
        return items != null ? items : new JSONArray();
    }

    static JSONArray registrations(State state) throws Exception {
        return state.seed.getJSONArray("registrations");
    }

    static JSONObject registration(State state, String mobile) throws Exception {
        JSONArray all = registrations(state);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("mobile_no").equals(State.digits(mobile))) return all.getJSONObject(i);
        }
        return null;
    }

    static String imageUrl(String name) throws Exception {
        return "https://localhost:" + StandInServer.HTTPS_PORT + "/images/" + name;
    }

    /** Thai ID card: 13 digits, the last one the mod-11 check digit of the others. */
    static boolean validIdCard(String id) throws Exception {
        if (!id.matches("\\d{13}")) return false;
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (id.charAt(i) - '0') * (13 - i);
        return (11 - sum % 11) % 10 == id.charAt(12) - '0';
    }

    static JSONObject preCheck(State state, JSONObject f) throws Exception {
        String mobile = State.digits(f.optString("mobilenumber"));
        if (mobile.length() != 10) return Api.fail("BTWS010", "หมายเลขโทรศัพท์ไม่ถูกต้อง");
        if (!validIdCard(f.optString("idcard"))) return Api.fail("BTWS011", "เลขบัตรประชาชนไม่ถูกต้อง");
        if (state.agent(mobile) != null) return Api.fail("BTWS012", "หมายเลขนี้เป็นตัวแทนอยู่แล้ว");
        if (registration(state, mobile) != null) return Api.fail("BTWS013", "หมายเลขนี้สมัครไว้แล้ว");
        return Api.ok();
    }

    static JSONObject address(JSONObject f, String prefix, String village, String lane) throws Exception {
        return new JSONObject().put("address1", f.optString(prefix + "address1")).put("villageNo", f.optString(village))
                .put("lane", f.optString(lane)).put("address2", f.optString(prefix + "address2"))
                .put("subdistrict", f.optString(prefix + "subdistrict")).put("district", f.optString(prefix + "district"))
                .put("provinceshort", f.optString(prefix + "provincecode")).put("provincename", f.optString(prefix + "provincename"))
                .put("postcode", f.optString(prefix + "postcode")).put("regioncode", f.optString("regioncode"));
    }

    /** The photos sent beside the fields: {"documents":[{index, extension, filecontents}]}, empty ones left out. */
    static JSONArray photos(JSONObject body) throws Exception {
        JSONArray docs = body.optJSONArray("documents");
        JSONArray out = new JSONArray();
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            if (!d.optString("filecontents").isEmpty()) {
                out.put(new JSONObject().put("doc_index", String.valueOf(d.getInt("index"))).put("completeflag", "Y")
                        .put("rejectmsg", new JSONArray()).put("doc_extension", d.optString("extension", "JPG"))
                        .put("filecontents", d.getString("filecontents")));
            }
        }
        return out;
    }

    static JSONObject registerConfirm(State state, JSONObject body, String token) throws Exception {
        JSONObject f = Api.fields(body);
        String type = f.optString("type");
        String mobile = State.digits(f.optString("mobile_no"));
        String upAgentId = "";
        if (type.equals("N")) {
            JSONObject up = state.agentByToken(token);
            if (up == null || !up.getString("agent_id").equals(f.optString("up_agent_id"))) {
                return Api.fail("BTWS040", "กรุณาเข้าสู่ระบบใหม่").put("registerApp", "");
            }
            if (!up.getString("pin").equals(f.optString("pin"))) {
                return Api.fail("BTWS070", "รหัส PIN ไม่ถูกต้อง").put("registerApp", "");
            }
            upAgentId = up.getString("agent_id");
        } else if (!type.equals("I") || !mobile.equals(State.digits(f.optString("upmobile_no")))) {
            return Api.fail("BTWS041", "ประเภทการสมัครไม่ถูกต้อง").put("registerApp", "");
        }
        JSONObject check = preCheck(state, new JSONObject().put("mobilenumber", mobile).put("idcard", f.optString("pid")));
        if (!check.getString("status").equals("success")) return check.put("registerApp", "");
        JSONArray agreements = f.optJSONArray("agreement_code");
        if (agreements == null || agreements.length() == 0) return Api.fail("BTWS042", "กรุณายอมรับข้อตกลง").put("registerApp", "");
        JSONArray photos = photos(body);
        if (photos.length() < 2) return Api.fail("BTWS043", "กรุณาแนบรูปใบสมัครให้ครบ").put("registerApp", "");

        String agentId = String.format("A%04d", 100 + registrations(state).length());
        JSONObject profile = new JSONObject().put("completeflag", "Y").put("rejectmsg", new JSONArray());
        for (String key : new String[]{"title", "firstname_th", "lastname_th", "firstname_en", "lastname_en", "birthdate", "occupation", "email"}) {
            profile.put(key, f.optString(key));
        }
        profile.put("agent_phone", f.optString("PhoneNumber")).put("agent_fax", f.optString("FaxNo"));
        JSONObject addresses = new JSONObject().put("completeflag", "Y").put("rejectmsg", new JSONArray())
                .put("official_address", address(f, "", "VillageNo", "Lane"))
                .put("contract_address", address(f, "contact_", "contact_VillageNo", "contact_Lane"))
                .put("work_address", address(f, "work_", "work_VillageNo", "work_Lane"));
        registrations(state).put(new JSONObject().put("mobile_no", mobile).put("agent_id", agentId).put("type", type)
                .put("up_agent_id", upAgentId).put("register_idcard", f.optString("pid")).put("agent_status", "P")
                .put("transactionid", "T" + agentId).put("accepted", agreements).put("register_profile", profile)
                .put("register_address", addresses).put("documents", photos)
                .put("register_app", "register_app_" + agentId + ".png"));
        return Api.ok().put("message", "ได้รับใบสมัครแล้ว รหัสตัวแทน " + agentId)
                .put("registerApp", imageUrl("register_app_" + agentId + ".png"));
    }

    static boolean complete(JSONObject r) throws Exception {
        boolean complete = r.getJSONObject("register_profile").getString("completeflag").equals("Y")
                && r.getJSONObject("register_address").getString("completeflag").equals("Y");
        JSONArray docs = r.getJSONArray("documents");
        for (int i = 0; i < docs.length(); i++) complete &= docs.getJSONObject(i).getString("completeflag").equals("Y");
        return complete;
    }

    static JSONObject registerProfile(State state, JSONObject f) throws Exception {
        JSONObject r = registration(state, f.optString("register_mobile"));
        if (r == null) {
            return Api.fail("BTWS150", "ไม่พบข้อมูลการสมัครของหมายเลขนี้").put("doc_status", "").put("doc_message", "").put("agent_status", "");
        }
        boolean complete = complete(r);
        JSONObject reply = Api.ok().put("doc_status", complete ? "Y" : "N").put("response_message", "")
                .put("doc_message", complete ? "เอกสารการสมัครครบถ้วนแล้ว อยู่ระหว่างการตรวจสอบ" : "เอกสารการสมัครไม่ผ่านการตรวจสอบ")
                .put("agent_status", r.getString("agent_status")).put("transactionid", r.getString("transactionid"))
                .put("register_idcard", r.getString("register_idcard")).put("agent_id", r.getString("agent_id"))
                .put("register_profile", r.getJSONObject("register_profile"))
                .put("register_address", r.getJSONObject("register_address"));
        JSONArray agreement = new JSONArray();
        for (String code : new String[]{"3", "6", "7"}) {
            agreement.put(new JSONObject().put("code", code).put("mobile_accept", r.getJSONArray("accepted").toString().contains("\"" + code + "\"") ? "Y" : "N"));
        }
        reply.put("agreement", agreement);
        JSONArray docs = new JSONArray();
        JSONArray stored = r.getJSONArray("documents");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject d = stored.getJSONObject(i);
            docs.put(new JSONObject().put("doc_index", d.getString("doc_index")).put("completeflag", d.getString("completeflag"))
                    .put("rejectmsg", d.getJSONArray("rejectmsg")).put("doc_extension", d.getString("doc_extension"))
                    .put("doc_filecontents", imageUrl("doc_" + r.getString("mobile_no") + "_" + d.getString("doc_index") + ".jpg")));
        }
        return reply.put("register_docupload", new JSONObject().put("doc_upload", docs));
    }

    static JSONObject updateProfile(State state, JSONObject body) throws Exception {
        JSONObject f = Api.fields(body);
        JSONObject r = registration(state, f.optString("register_mobile"));
        if (r == null || !r.getString("agent_id").equals(f.optString("agent_id"))) {
            return Api.fail("BTWS150", "ไม่พบข้อมูลการสมัครของหมายเลขนี้");
        }
        JSONArray photos = photos(body);
        if (photos.length() < 2) return Api.fail("BTWS043", "กรุณาแนบรูปใบสมัครให้ครบ");
        JSONObject profile = f.getJSONObject("register_profile").put("completeflag", "Y").put("rejectmsg", new JSONArray());
        JSONObject sent = f.getJSONObject("register_address");
        JSONObject addresses = new JSONObject().put("completeflag", "Y").put("rejectmsg", new JSONArray());
        for (String key : new String[]{"official_address", "contract_address", "work_address"}) {
            JSONObject a = sent.getJSONObject(key);
            addresses.put(key, a.put("provinceshort", a.remove("provincecode")));
        }
        r.put("register_profile", profile).put("register_address", addresses).put("documents", photos);
        return Api.ok().put("message", "แก้ไขข้อมูลการสมัครเรียบร้อยแล้ว").put("registerApp", imageUrl(r.getString("register_app")));
    }

    /** doc_<mobile>_<index>.jpg: the stored photo (a solid PNG for seed entries); register_app_<agent>.png: the form. */
    static byte[] image(State state, String name) throws Exception {
        JSONArray all = registrations(state);
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            JSONArray docs = r.getJSONArray("documents");
            for (int j = 0; j < docs.length(); j++) {
                JSONObject d = docs.getJSONObject(j);
                if (name.equals("doc_" + r.getString("mobile_no") + "_" + d.getString("doc_index") + ".jpg")) {
                    String data = d.optString("filecontents");
                    return data.isEmpty() ? png(0x3F7FBF) : Base64.getMimeDecoder().decode(data);
                }
            }
            if (name.equals(r.getString("register_app"))) return form(r);
        }
        return null;
    }

    /** The application form of a stored registration: a plain picture with its own values written on it. */
    public static byte[] form(JSONObject r) throws Exception {
        JSONObject profile = r.getJSONObject("register_profile");
        String[] lines = {"Registration " + r.getString("agent_id"), "Agent type: " + r.getString("type"),
                "Mobile: " + r.getString("mobile_no"), "ID card: " + r.getString("register_idcard"),
                "Name: " + profile.optString("firstname_en") + " " + profile.optString("lastname_en")};
        BufferedImage image = new BufferedImage(360, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2E6C9));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 12, 26 + 26 * i);
        g.dispose();
        return write(image);
    }

    /** A 16x16 PNG of one colour. */
    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setRGB(x, y, rgb);
        return write(image);
    }

    static byte[] write(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

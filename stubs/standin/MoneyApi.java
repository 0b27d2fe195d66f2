/* STAND-IN SERVER: endpoints of the stand-in for the app's backend used by the money screens. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;

class MoneyApi {

    static void register(StandInServer s) {
        s.on("GetFaceValue", (body, token) -> faceValue(s.state, Api.fields(body)));
        s.on("Topup", (body, token) -> topup(s.state, Api.fields(body), token));
        s.on("SellEpin", (body, token) -> sellEpin(s.state, Api.fields(body), token));
        s.on("GetBestSellPack", (body, token) -> bestSellPack(s.state, Api.fields(body), token));
        s.on("GetPackageCategory", (body, token) -> packageCategory(s.state, Api.fields(body)));
        s.on("GetPackageList", (body, token) -> packageList(s.state, Api.fields(body)));
        s.on("SellPackage", (body, token) -> sellPackage(s.state, Api.fields(body), token));
        s.on("Transfer", (body, token) -> transfer(s.state, Api.fields(body), token));
        s.on("GetPromptPayQRPayment", (body, token) -> qrPayment(s.state, Api.fields(body), token));
        // Package pictures: a small solid PNG per package code, on the plain HTTP port too.
        s.page("/images/", name -> png(name.hashCode()));
    }

    /** Face values of every internal code, or the limits of one project (PromptPay) when project_code is sent. */
    static JSONObject faceValue(State state, JSONObject fields) throws Exception {
        JSONArray all = state.seed.getJSONArray("facevalues");
        JSONArray out = new JSONArray();
        String project = fields.optString("project_code");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (project.isEmpty() ? item.has("internal_code") : project.equals(item.optString("project_code"))) {
                out.put(item);
            }
        }
        if (out.length() == 0) {
            return Api.fail("BTWS034", "ไม่พบข้อมูลราคา");
        }
        return Api.ok().put("facevalue", out);
    }

    static JSONObject faceValuesOf(State state, String internalCode) throws Exception {
        JSONArray all = state.seed.getJSONArray("facevalues");
        for (int i = 0; i < all.length(); i++) {
            if (internalCode.equals(all.getJSONObject(i).optString("internal_code"))) return all.getJSONObject(i);
        }
        return new JSONObject();
    }

    /** The selling agent: the token's owner, who must be mobileno_a and give the right PIN; else a refusal. */
    static JSONObject seller(State state, JSONObject fields, String token) throws Exception {
        JSONObject agent = state.agentByToken(token);
        if (agent == null) {
            return Api.fail("BTWS400", "กรุณาเข้าสู่ระบบใหม่");
        }
        if (!agent.getString("mobile_no").equals(State.digits(fields.optString("mobileno_a")))) {
            return Api.fail("BTWS034", "หมายเลขตัวแทนไม่ถูกต้อง");
        }
        if (!agent.getString("pin").equals(fields.optString("pin"))) {
            return Api.fail("BTWS070", "รหัส PIN ไม่ถูกต้อง");
        }
        if (State.digits(fields.optString("mobileno_b")).length() != 10) {
            return Api.fail("BTWS010", "หมายเลขโทรศัพท์ไม่ถูกต้อง");
        }
        return agent;
    }

    /** Takes the amount from the agent's balance and records the sale; null when the balance is short. */
    static JSONObject sell(State state, JSONObject agent, String code, String name, String mobileB, double amount,
                           double commission) throws Exception {
        if (amount <= 0 || agent.getDouble("balance") < amount) {
            return null;
        }
        agent.put("balance", agent.getDouble("balance") - amount);
        return record(state, agent.getString("mobile_no"), code, name, "", mobileB, amount, commission);
    }

    static JSONObject record(State state, String mobile, String code, String name, String subcode, String mobileB,
                             double amount, double commission) throws Exception {
        JSONArray rows = state.seed.getJSONArray("transactions");
        Date now = new Date();
        JSONObject row = new JSONObject()
                .put("transid", String.format("TX%s%05d", new SimpleDateFormat("yyyyMMdd").format(now), rows.length() + 1))
                .put("mobile", mobile).put("transcode", code).put("transname", name).put("subcode", subcode)
                .put("mobile_b", State.digits(mobileB)).put("amount", amount).put("commission", commission)
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)).put("channel", "APP")
                .put("status", "สำเร็จ").put("is_reverse", code.equals("TOPUP") ? "Y" : "N");
        rows.put(row);
        return row;
    }

    static JSONObject sold(JSONObject row) throws Exception {
        return Api.ok().put("datetime", row.getString("date")).put("transactionid", row.getString("transid"));
    }

    static boolean listed(String csv, String value) {
        for (String v : csv.split(",")) {
            if (v.trim().equals(value.trim())) return true;
        }
        return false;
    }

    static JSONObject topup(State state, JSONObject fields, String token) throws Exception {
        JSONObject agent = seller(state, fields, token);
        if (agent.has("status")) return agent;
        String amount = fields.optString("amount");
        if (!listed(faceValuesOf(state, agent.getString("internal_code")).optString("topup_facevalue"), amount)) {
            return Api.fail("BTWS034", "ราคาเติมเงินไม่ถูกต้อง");
        }
        double value = Double.parseDouble(amount);
        JSONObject row = sell(state, agent, "TOPUP", "เติมเงินมือถือ", fields.optString("mobileno_b"), value, value * 0.03);
        if (row == null) return Api.fail("BTWS034", "ยอดเงินคงเหลือไม่พอ");
        return sold(row).put("package_benefit", "รับสิทธิ์ซื้อแพ็กเกจเน็ตราคาพิเศษ");
    }

    static JSONObject sellEpin(State state, JSONObject fields, String token) throws Exception {
        JSONObject agent = seller(state, fields, token);
        if (agent.has("status")) return agent;
        String amount = fields.optString("amount");
        if (!listed(faceValuesOf(state, agent.getString("internal_code")).optString("epin_facevalue"), amount)) {
            return Api.fail("BTWS034", "ราคาบัตรเติมเงินไม่ถูกต้อง");
        }
        double value = Double.parseDouble(amount);
        JSONObject row = sell(state, agent, "EPIN", "บัตรเติมเงิน", fields.optString("mobileno_b"), value, value * 0.03);
        return row == null ? Api.fail("BTWS034", "ยอดเงินคงเหลือไม่พอ") : sold(row);
    }

    static JSONObject packageCategory(State state, JSONObject fields) throws Exception {
        if (State.digits(fields.optString("mobile_no")).length() != 10) {
            return Api.fail("BTWS010", "หมายเลขโทรศัพท์ไม่ถูกต้อง");
        }
        JSONObject packages = state.seed.getJSONObject("packages");
        return Api.ok().put("package_category", packages.getJSONArray("categories"))
                .put("systemtype", packages.getString("systemtype")).put("paymentmode", packages.getString("paymentmode"))
                .put("networktype", packages.getString("networktype"));
    }

    static JSONObject packageList(State state, JSONObject fields) throws Exception {
        JSONArray list = state.seed.getJSONObject("packages").getJSONArray("list");
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            if (p.getString("category").equals(fields.optString("categorycode"))) {
                JSONObject item = new JSONObject();
                for (String key : new String[]{"package_key", "package_code", "package_title", "package_desc_short",
                        "package_desc_display", "package_name_display", "package_price"}) {
                    item.put(key, p.getString(key));
                }
                out.put(item);
            }
        }
        if (out.length() == 0) return Api.fail("BTWS034", "ไม่พบแพ็กเกจ");
        return Api.ok().put("package", out);
    }

    static JSONObject packageByKey(State state, String key) throws Exception {
        JSONArray list = state.seed.getJSONObject("packages").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("package_key").equals(key)) return list.getJSONObject(i);
        }
        return null;
    }

    static JSONObject sellPackage(State state, JSONObject fields, String token) throws Exception {
        JSONObject seller = seller(state, fields, token);
        if (seller.has("status")) return seller;
        JSONObject p = packageByKey(state, fields.optString("package_key"));
        if (p == null) return Api.fail("BTWS034", "ไม่พบแพ็กเกจ");
        double price = Double.parseDouble(p.getString("package_price"));
        JSONObject row = sell(state, seller, "PACKAGE", p.getString("package_title"),
                fields.optString("mobileno_b"), price, price * 0.03);
        if (row == null) return Api.fail("BTWS034", "ยอดเงินคงเหลือไม่พอ");
        p.put("sold", p.getInt("sold") + 1);
        return sold(row);
    }

    /** Best-selling packages after a top-up: the top one as the offer, the rest three a page. */
    static JSONObject bestSellPack(State state, JSONObject fields, String token) throws Exception {
        if (state.agentByToken(token) == null) return Api.fail("BTWS400", "กรุณาเข้าสู่ระบบใหม่");
        JSONArray list = state.seed.getJSONObject("packages").getJSONArray("list");
        java.util.List<JSONObject> sorted = new java.util.ArrayList<>();
        for (int i = 0; i < list.length(); i++) sorted.add(list.getJSONObject(i));
        sorted.sort((a, b) -> b.optInt("sold") - a.optInt("sold"));
        int page = Math.max(1, Integer.parseInt("0" + State.digits(fields.optString("current_page"))));
        int pages = Math.max(1, (sorted.size() - 1 + 2) / 3);
        JSONArray other = new JSONArray();
        for (int i = 1 + (page - 1) * 3; i < sorted.size() && i < 1 + page * 3; i++) other.put(tile(sorted.get(i)));
        return Api.ok().put("current_page", String.valueOf(page)).put("total_page", String.valueOf(pages))
                .put("package_offer", tile(sorted.get(0))).put("package_other", other);
    }

    static JSONObject tile(JSONObject p) throws Exception {
        return new JSONObject().put("package_code", p.getString("package_code"))
                .put("package_img_url", "http://localhost:" + StandInServer.HTTP_PORT + "/images/" + p.getString("package_code") + ".png")
                .put("package_name", p.getString("package_name_display")).put("package_title", p.getString("package_title"))
                .put("package_desc_short", p.getString("package_desc_short")).put("package_desc", p.getString("package_desc_display"))
                .put("package_key", p.getString("package_key")).put("package_amount", p.getString("package_price"));
    }

    /** Moves the amount from the agent to the recipient; both sides get a history row. Every reply carries the four fields. */
    static JSONObject transfer(State state, JSONObject fields, String token) throws Exception {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONObject agent = seller(state, fields, token);
        JSONObject reply;
        if (agent.has("status")) {
            reply = agent;
        } else {
            String to = State.digits(fields.optString("mobileno_b"));
            double amount = Double.parseDouble("0" + State.digits(fields.optString("amount")));
            JSONObject limits = faceValuesOf(state, agent.getString("internal_code"));
            if (to.equals(agent.getString("mobile_no")) || amount < limits.optDouble("minimum_transfer", 1)
                    || amount % limits.optDouble("transfer_step", 1) != 0) {
                reply = Api.fail("BTWS051", "จำนวนเงินหรือหมายเลขปลายทางไม่ถูกต้อง");
            } else {
                JSONObject row = sell(state, agent, "TRANSFER", "โอนเงิน", to, amount, 0);
                if (row == null) {
                    reply = Api.fail("BTWS052", "ยอดเงินคงเหลือไม่พอ");
                } else {
                    JSONObject recipient = state.agent(to);
                    if (recipient != null) recipient.put("balance", recipient.getDouble("balance") + amount);
                    record(state, to, "CASHIN", "รับเงินโอน", "TRANSFER", agent.getString("mobile_no"), amount, 0);
                    return sold(row);
                }
            }
        }
        return reply.put("transactionid", "").put("datetime", now);
    }

    /** A PromptPay QR order for cash-in: kept under "qr_orders" until paid. */
    static JSONObject qrPayment(State state, JSONObject fields, String token) throws Exception {
        JSONObject agent = state.agentByToken(token);
        if (agent == null || !agent.getString("mobile_no").equals(State.digits(fields.optString("mobile_number")))
                || !agent.getString("agent_id").equals(fields.optString("agent_id"))) {
            return Api.fail("BTWS400", "กรุณาเข้าสู่ระบบใหม่");
        }
        JSONObject limits = (JSONObject) faceValue(state, fields).getJSONArray("facevalue").get(0);
        double amount = fields.optDouble("amount", 0);
        if (amount < limits.getDouble("minimum_transfer") || amount > limits.getDouble("maximum_transfer")
                || amount % limits.getDouble("transfer_step") != 0) {
            return Api.fail("BTWS051", "จำนวนเงินไม่ถูกต้อง");
        }
        if (!state.seed.has("qr_orders")) state.seed.put("qr_orders", new JSONArray());
        JSONArray orders = state.seed.getJSONArray("qr_orders");
        Date now = new Date();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String orderId = String.format("QR%s%04d", new SimpleDateFormat("yyyyMMdd").format(now), orders.length() + 1);
        double fee = 0;
        JSONObject order = Api.ok().put("response_message", "ทำรายการสำเร็จ").put("datetime", f.format(now)).put("order_id", orderId)
                .put("trans_id", "T" + orderId).put("qr_code", "00020101021230" + orderId + String.format("%.2f", amount))
                .put("qr_img", "PROMPTPAY|" + orderId + "|" + String.format("%.2f", amount))
                .put("amount_net", String.format("%.2f", amount - fee)).put("amount_gross", String.format("%.2f", amount))
                .put("amount_cust_fee", String.format("%.2f", fee)).put("currency", "THB")
                .put("create_at", f.format(now)).put("expire_at", f.format(new Date(now.getTime() + 15 * 60000)));
        orders.put(new JSONObject().put("order_id", orderId).put("mobile", agent.getString("mobile_no"))
                .put("amount", amount).put("status", "รอชำระ").put("expire_at", order.getString("expire_at")));
        return order;
    }

    static byte[] png(int seed) throws Exception {
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x406080 ^ (seed & 0x3f3f3f);
        for (int y = 0; y < 80; y++) for (int x = 0; x < 120; x++) image.setRGB(x, y, rgb);
        return RegisterApi.write(image);
    }
}

/* STAND-IN SERVER: endpoints of the stand-in for the app's backend used by the records screens
 * (history, reversal, monthly reports) and the contact screens. History and reports are computed
 * from the top-level seed key "transactions"; contacts are kept per agent under "contacts". */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class RecordsApi {

    /** Name of the cash-in group in the summaries (its rows carry the sub-type's name). */
    static final String CASHIN_NAME = "เติมเงินเข้าระบบ";

    static void register(StandInServer s) {
        s.on("GetHistorySummary", (body, token) -> history(s.state, Api.fields(body), token, false));
        s.on("GetHistorySummaryCashIn", (body, token) -> history(s.state, Api.fields(body), token, true));
        s.on("Reverse", (body, token) -> reverse(s.state, Api.fields(body), token));
        s.on("GetReportGroupSummary", (body, token) -> reportGroup(s.state, Api.fields(body), token));
        s.on("GetReportSummaryDetail", (body, token) -> reportDetail(s.state, Api.fields(body), token, false));
        s.on("GetReportSummaryDetailCashIn", (body, token) -> reportDetail(s.state, Api.fields(body), token, true));
        s.on("GetContactList", (body, token) -> contactList(s.state, Api.fields(body), token));
        s.on("FavoriteContact", (body, token) -> favorite(s.state, Api.fields(body), token));
        s.on("AddContact", (body, token) -> addContact(s.state, Api.fields(body), token));
        s.on("EditContact", (body, token) -> editContact(s.state, Api.fields(body), token));
        s.on("DeleteContact", (body, token) -> deleteContact(s.state, Api.fields(body), token));
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** The agent the token was issued to, if the request's own number (when sent) is that agent's. */
    static JSONObject agent(State state, String token, String mobile) {
        JSONObject agent = state.agentByToken(token);
        if (agent == null || (mobile != null && !State.digits(mobile).equals(agent.optString("mobile_no")))) return null;
        return agent;
    }

    static JSONObject noSession() throws Exception {
        return Api.fail("BTWS400", "กรุณาเข้าสู่ระบบใหม่");
    }

    /** The agent's transactions, optionally of one month ("3" and "03" alike) and year. */
    static List<JSONObject> transactions(State state, JSONObject agent, String month, String year) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = state.seed.optJSONArray("transactions");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject row = all.optJSONObject(i);
            String date = row.optString("date");
            if (!row.optString("mobile").equals(agent.optString("mobile_no"))) continue;
            if (month != null && (date.length() < 7 || Integer.parseInt(date.substring(5, 7)) != Integer.parseInt(month)
                    || !date.substring(0, 4).equals(year))) continue;
            rows.add(row);
        }
        rows.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return rows;
    }

    /** Rows grouped by transcode, or for cash-in by sub-code, in the order they first appear. */
    static Map<String, List<JSONObject>> groups(List<JSONObject> rows, boolean cashIn) {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            boolean isCashIn = row.optString("transcode").equals("CASHIN");
            if (cashIn && !isCashIn) continue;
            String key = cashIn ? row.optString("subcode") : row.optString("transcode");
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    static String groupName(List<JSONObject> rows, boolean cashIn) {
        return !cashIn && rows.get(0).optString("transcode").equals("CASHIN") ? CASHIN_NAME : rows.get(0).optString("transname");
    }

    /** A reversed row still shows in the history list, but counts in no total, count or commission. */
    static boolean reversed(JSONObject row) {
        return row.optString("reversed").equals("Y");
    }

    static double sum(List<JSONObject> rows, String key) {
        double total = 0;
        for (JSONObject row : rows) total += reversed(row) ? 0 : row.optDouble(key, 0);
        return total;
    }

    static JSONObject history(State state, JSONObject f, String token, boolean cashIn) throws Exception {
        JSONObject agent = agent(state, token, f.optString("mobile_a"));
        if (agent == null) return noSession();
        JSONArray history = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> g : groups(transactions(state, agent, null, null), cashIn).entrySet()) {
            JSONArray detail = new JSONArray();
            for (JSONObject row : g.getValue()) {
                detail.put(new JSONObject().put("transdate", row.optString("date")).put("transid", row.optString("transid"))
                        .put("mobile_b", row.optString("mobile_b")).put("amount", money(row.optDouble("amount")))
                        .put("channel", row.optString("channel")).put("transstatus", row.optString("status"))
                        .put("is_reverse", row.optString("is_reverse")));
            }
            history.put(new JSONObject().put("transcode", g.getKey()).put("transname", groupName(g.getValue(), cashIn))
                    .put("totalamount", money(sum(g.getValue(), "amount")))
                    .put("totalcommission", money(sum(g.getValue(), "commission"))).put("detail", detail));
        }
        return Api.ok().put("history", history);
    }

    /** Reverses the agent's reversible transaction whose id ends with refno: the amount goes back to the balance. */
    static JSONObject reverse(State state, JSONObject f, String token) throws Exception {
        JSONObject agent = agent(state, token, f.optString("mobileno_a"));
        if (agent == null) return noSession();
        if (!agent.optString("pin").equals(f.optString("pin"))) return Api.fail("BTWS070", "รหัส PIN ไม่ถูกต้อง");
        String refno = f.optString("refno");
        for (JSONObject row : transactions(state, agent, null, null)) {
            if (refno.length() > 0 && row.optString("transid").endsWith(refno)
                    && row.optString("mobile_b").equals(f.optString("mobileno_b")) && row.optString("is_reverse").equals("Y")) {
                row.put("is_reverse", "N").put("status", "ยกเลิกรายการแล้ว").put("reversed", "Y");
                agent.put("balance", agent.getDouble("balance") + row.optDouble("amount"));
                return Api.ok().put("message", "ยกเลิกรายการ " + row.optString("transid") + " สำเร็จ");
            }
        }
        return Api.fail("BTWS071", "ไม่พบรายการที่ยกเลิกได้");
    }

    /** Month summary per transcode, or with transcode "CASHIN" per cash-in sub-code. */
    static JSONObject reportGroup(State state, JSONObject f, String token) throws Exception {
        JSONObject agent = agent(state, token, f.optString("mobile_no_a"));
        if (agent == null) return noSession();
        String month = f.optString("month"), year = f.optString("year");
        boolean cashIn = f.optString("transcode").equals("CASHIN");
        List<JSONObject> counted = transactions(state, agent, month, year);
        counted.removeIf(RecordsApi::reversed);
        JSONArray out = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> g : groups(counted, cashIn).entrySet()) {
            List<JSONObject> rows = g.getValue();
            if (cashIn) {
                out.put(new JSONObject().put("transcodedetail", g.getKey()).put("transnamedetail", groupName(rows, true))
                        .put("sumtransdetail", String.valueOf(rows.size())).put("sumamountdetail", money(sum(rows, "amount")))
                        .put("sumcommissiondetail", money(sum(rows, "commission"))));
            } else {
                out.put(new JSONObject().put("transcode", g.getKey()).put("transname", groupName(rows, false))
                        .put("totaltrans", String.valueOf(rows.size())).put("totalamount", money(sum(rows, "amount")))
                        .put("totalcommission", money(sum(rows, "commission")))
                        .put("month", String.valueOf(Integer.parseInt(month))).put("year", year));
            }
        }
        return Api.ok().put(cashIn ? "reportsummary" : "reportsum", out);
    }

    /**
     * Day by day report of one transcode, or of one cash-in sub-code: the plain body sends the
     * sub-code as transcode, the encrypted one sends transcode "CASHIN" and the sub-code as transcodedetail.
     */
    static JSONObject reportDetail(State state, JSONObject f, String token, boolean cashIn) throws Exception {
        JSONObject agent = agent(state, token, f.optString("mobile_no_a"));
        if (agent == null) return noSession();
        String month = f.optString("month"), year = f.optString("year");
        String code = cashIn && f.optString("transcodedetail").length() > 0 ? f.optString("transcodedetail") : f.optString("transcode");
        List<JSONObject> counted = transactions(state, agent, month, year);
        counted.removeIf(RecordsApi::reversed);
        List<JSONObject> rows = groups(counted, cashIn).getOrDefault(code, new ArrayList<>());
        Map<Integer, List<JSONObject>> days = new TreeMap<>();
        for (JSONObject row : rows) {
            days.computeIfAbsent(Integer.parseInt(row.optString("date").substring(8, 10)), d -> new ArrayList<>()).add(row);
        }
        JSONArray detail = new JSONArray();
        for (Map.Entry<Integer, List<JSONObject>> d : days.entrySet()) {
            detail.put(new JSONObject().put("day", String.valueOf(d.getKey())).put("month", String.valueOf(Integer.parseInt(month)))
                    .put("year", year).put("totaltrans", String.valueOf(d.getValue().size()))
                    .put("totalamount", money(sum(d.getValue(), "amount"))).put("totalcommission", money(sum(d.getValue(), "commission"))));
        }
        String name = rows.isEmpty() ? code : groupName(rows, cashIn);
        if (!cashIn) {
            return Api.ok().put("transname", name).put("sumtrans", String.valueOf(rows.size()))
                    .put("sumamount", money(sum(rows, "amount"))).put("sumcommission", money(sum(rows, "commission")))
                    .put("reportdetail", detail);
        }
        JSONObject summary = new JSONObject().put("transnamedetail", name).put("sumtransdetail", String.valueOf(rows.size()))
                .put("sumamountdetail", money(sum(rows, "amount"))).put("sumcommissiondetail", money(sum(rows, "commission")))
                .put("reportdetail", detail);
        return Api.ok().put("transname", name).put("reportsummary", new JSONArray().put(summary));
    }

    /** The contacts of the token's agent (created empty on first use); null when the agent id is not the token's. */
    static JSONArray contacts(State state, String token, String agentId) throws Exception {
        JSONObject agent = agent(state, token, null);
        if (agent == null || (agentId != null && !agent.optString("agent_id").equals(agentId))) return null;
        if (!state.seed.has("contacts")) state.seed.put("contacts", new JSONObject());
        JSONObject all = state.seed.getJSONObject("contacts");
        if (!all.has(agent.getString("mobile_no"))) all.put(agent.getString("mobile_no"), new JSONArray());
        return all.getJSONArray(agent.getString("mobile_no"));
    }

    static int find(JSONArray contacts, String id) {
        for (int i = 0; i < contacts.length(); i++) {
            if (contacts.optJSONObject(i).optString("id").equals(id)) return i;
        }
        return -1;
    }

    static JSONObject contactList(State state, JSONObject f, String token) throws Exception {
        JSONArray contacts = contacts(state, token, f.optString("agent_id"));
        if (contacts == null) return noSession();
        JSONArray out = new JSONArray();
        for (int i = 0; i < contacts.length(); i++) {
            out.put(new JSONObject(contacts.getJSONObject(i).toString()).put("agent_id", f.optString("agent_id")));
        }
        return Api.ok().put("contract_list", out);
    }

    static JSONObject favorite(State state, JSONObject f, String token) throws Exception {
        JSONArray contacts = contacts(state, token, f.optString("agent_id"));
        if (contacts == null) return noSession();
        int at = find(contacts, f.optString("id"));
        if (at < 0) return Api.fail("BTWS080", "ไม่พบรายชื่อนี้");
        contacts.getJSONObject(at).put("favorite", f.optString("favorite").equals("Y") ? "Y" : "N");
        return Api.ok();
    }

    static JSONObject addContact(State state, JSONObject f, String token) throws Exception {
        JSONArray contacts = contacts(state, token, f.optString("agent_id"));
        if (contacts == null) return noSession();
        int next = 1;
        for (int i = 0; i < contacts.length(); i++) {
            next = Math.max(next, contacts.getJSONObject(i).optInt("id") + 1);
        }
        contacts.put(new JSONObject().put("id", String.valueOf(next)).put("mobile", State.digits(f.optString("mobile")))
                .put("first_name", f.optString("first_name")).put("last_name", f.optString("last_name"))
                .put("nick_name", f.optString("nick_name")).put("favorite", f.optString("favorite").equals("Y") ? "Y" : "N"));
        return Api.ok().put("id", String.valueOf(next));
    }

    static JSONObject editContact(State state, JSONObject f, String token) throws Exception {
        JSONArray contacts = contacts(state, token, f.optString("agent_id"));
        if (contacts == null) return noSession();
        int at = find(contacts, f.optString("id"));
        if (at < 0) return Api.fail("BTWS080", "ไม่พบรายชื่อนี้");
        contacts.getJSONObject(at).put("mobile", State.digits(f.optString("mobile"))).put("first_name", f.optString("first_name"))
                .put("last_name", f.optString("last_name")).put("nick_name", f.optString("nick_name"))
                .put("favorite", f.optString("favorite").equals("Y") ? "Y" : "N");
        return Api.ok();
    }

    static JSONObject deleteContact(State state, JSONObject f, String token) throws Exception {
        JSONArray contacts = contacts(state, token, null);
        if (contacts == null) return noSession();
        int at = find(contacts, f.optString("id"));
        if (at < 0) return Api.fail("BTWS080", "ไม่พบรายชื่อนี้");
        contacts.remove(at);
        return Api.ok();
    }
}

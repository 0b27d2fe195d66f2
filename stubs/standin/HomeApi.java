/* STAND-IN SERVER: endpoints of the stand-in for the app's backend used by the home screens. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class HomeApi {

    static void register(StandInServer s) {
        s.on("GetMainSell", (body, token) -> mainSell(s.state, Api.fields(body), token));
        s.on("GetAgentProfile", (body, token) -> agentProfile(s.state, Api.fields(body), token));
        s.on("GetNotificationList", (body, token) -> news(s.state, Api.fields(body), token));
        s.on("ChangePin", (body, token) -> changePin(s.state, Api.fields(body), token));
    }

    /** The agent the token was issued to, when it is the one the request names; else null. */
    static JSONObject caller(State state, String token, JSONObject named) {
        JSONObject agent = state.agentByToken(token);
        return agent != null && agent == named ? agent : null;
    }

    static JSONObject sessionEnded() throws Exception {
        return Api.fail("BTWS137", "หมดเวลาการใช้งาน กรุณาเข้าสู่ระบบใหม่");
    }

    static JSONObject mainSell(State state, JSONObject fields, String token) throws Exception {
        JSONObject agent = caller(state, token, state.agent(fields.optString("mobile_no")));
        if (agent == null || !agent.getString("agent_id").equals(fields.optString("agent_id"))) {
            return sessionEnded();
        }
        JSONObject limits = new JSONObject();
        JSONArray faceValues = state.seed.getJSONArray("facevalues");
        for (int i = 0; i < faceValues.length(); i++) {
            if (agent.getString("internal_code").equals(faceValues.getJSONObject(i).optString("internal_code"))) {
                limits = faceValues.getJSONObject(i);
            }
        }
        return Api.ok().put("profilename", agent.getString("first_name") + " " + agent.getString("last_name"))
                .put("balance", String.format("%.2f", agent.getDouble("balance")))
                .put("minagenttransfer", limits.optString("minimum_transfer", "1"))
                .put("transferstep", limits.optString("transfer_step", "1"))
                .put("noti_count", String.valueOf(unread(state, agent.getString("mobile_no"))));
    }

    static JSONObject agentProfile(State state, JSONObject fields, String token) throws Exception {
        JSONObject agent = caller(state, token, state.agentById(fields.optString("agent_id")));
        if (agent == null) {
            return sessionEnded();
        }
        JSONObject reply = Api.ok();
        JSONObject profile = state.seed.getJSONObject("profiles").getJSONObject(agent.getString("mobile_no"));
        for (java.util.Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, profile.getString(key));
        }
        for (String key : new String[]{"first_name", "last_name", "short_name"}) {
            reply.put(key, agent.getString(key));
        }
        return reply.put("agent_mobile", agent.getString("mobile_no"));
    }

    static JSONObject news(State state, JSONObject fields, String token) throws Exception {
        JSONObject agent = caller(state, token, state.agent(fields.optString("mobile_no")));
        if (agent == null) {
            return sessionEnded();
        }
        JSONArray news = state.seed.getJSONArray("news");
        JSONArray out = new JSONArray();
        for (int i = 0; i < news.length(); i++) {
            JSONObject item = news.getJSONObject(i);
            out.put(new JSONObject().put("id", item.getString("id")).put("title", item.getString("title"))
                    .put("thumbimage", "").put("downloadlink", item.getString("download"))
                    .put("newsurl", "https://localhost:" + StandInServer.HTTPS_PORT + "/pages/" + item.getString("page") + ".html")
                    .put("isread", isRead(item, agent.getString("mobile_no")) ? "1" : "0"));
        }
        return Api.ok().put("news", out);
    }

    static boolean isRead(JSONObject item, String mobile) throws Exception {
        return item.getJSONArray("read_by").toString().contains("\"" + mobile + "\"");
    }

    static int unread(State state, String mobile) throws Exception {
        JSONArray news = state.seed.getJSONArray("news");
        int count = 0;
        for (int i = 0; i < news.length(); i++) {
            if (!isRead(news.getJSONObject(i), mobile)) count++;
        }
        return count;
    }

    /** The old PIN must be the agent's; the new one replaces it, so the next login needs it. */
    static JSONObject changePin(State state, JSONObject fields, String token) throws Exception {
        JSONObject agent = caller(state, token, state.agent(fields.optString("mobileno")));
        if (agent == null) {
            return sessionEnded();
        }
        if (!agent.getString("pin").equals(fields.optString("pin"))) {
            return Api.fail("BTWS070", "รหัส PIN เดิมไม่ถูกต้อง");
        }
        String newPin = fields.optString("newpin");
        if (!newPin.matches("[0-9]{4,6}")) {
            return Api.fail("BTWS071", "รหัส PIN ใหม่ไม่ถูกต้อง");
        }
        agent.put("pin", newPin);
        return Api.ok().put("message", "เปลี่ยนรหัส PIN สำเร็จ กรุณาเข้าสู่ระบบใหม่");
    }
}

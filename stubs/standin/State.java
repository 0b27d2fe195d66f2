/* STAND-IN SERVER state: in-memory data of the stand-in for the app's backend, seeded from stubs/seed.json. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class State {

    public final JSONObject seed;
    public final String cryptoKey;
    /** Access tokens handed out at login: token -> mobile number. */
    public final Map<String, String> tokens = new HashMap<>();
    /** OTPs issued and not yet used: mobile number -> OTP. */
    public final Map<String, String> otps = new HashMap<>();

    State(JSONObject seed) throws Exception {
        this.seed = seed;
        this.cryptoKey = seed.getString("crypto_key");
    }

    public static State seed() throws Exception {
        try (InputStream in = StandInServer.resource("seed.json")) {
            return new State(new JSONObject(new String(StandInServer.readAll(in), StandardCharsets.UTF_8)));
        }
    }

    public static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /** The agent with this mobile number (separators ignored), or null. */
    public JSONObject agent(String mobile) {
        JSONArray agents = seed.optJSONArray("agents");
        for (int i = 0; i < agents.length(); i++) {
            if (agents.optJSONObject(i).optString("mobile_no").equals(digits(mobile))) return agents.optJSONObject(i);
        }
        return null;
    }

    /** The agent with this agent id, or null. */
    public JSONObject agentById(String agentId) {
        JSONArray agents = seed.optJSONArray("agents");
        for (int i = 0; i < agents.length(); i++) {
            if (agents.optJSONObject(i).optString("agent_id").equals(agentId)) return agents.optJSONObject(i);
        }
        return null;
    }

    /** The agent a bearer token was issued to, or null. */
    public JSONObject agentByToken(String token) {
        return token == null ? null : agent(tokens.get(token));
    }
}

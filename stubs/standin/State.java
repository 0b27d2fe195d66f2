/* STAND-IN SERVER state: in-memory data of the stand-in for the app's backend, seeded from stubs/seed.json. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class State {

    public final JSONObject seed;
    public final String cryptoKey;

    State(JSONObject seed) throws Exception {
        this.seed = seed;
        this.cryptoKey = seed.getString("crypto_key");
    }

    public static State seed() throws Exception {
        try (InputStream in = StandInServer.resource("seed.json")) {
            return new State(new JSONObject(new String(StandInServer.readAll(in), StandardCharsets.UTF_8)));
        }
    }

    /** The agent with this mobile number (digits only), or null. */
    public JSONObject agent(String mobile) {
        JSONArray agents = seed.optJSONArray("agents");
        for (int i = 0; i < agents.length(); i++) {
            if (agents.optJSONObject(i).optString("mobile_no").equals(mobile)) return agents.optJSONObject(i);
        }
        return null;
    }
}

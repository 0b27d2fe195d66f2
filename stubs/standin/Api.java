/* STAND-IN SERVER: registers the endpoints of the stand-in for the app's backend, and the replies they share. */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class Api {

    static void registerAll(StandInServer server) {
        LoginApi.register(server);
        HomeApi.register(server);
        MoneyApi.register(server);
        RecordsApi.register(server);
        RegisterApi.register(server);
        server.page("/pages/", name -> ("<html><body><h1>" + name.replace(".html", "")
                + "</h1><p>หน้านี้มาจากเซิร์ฟเวอร์จำลอง</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    public static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "success").put("response_code", "BTWS000").put("message", "ทำรายการสำเร็จ");
    }

    public static JSONObject fail(String code, String message) throws Exception {
        return new JSONObject().put("status", "fail").put("response_code", code)
                .put("response_message", message).put("message", message);
    }

    /** The request's fields: the plain form wraps them in "data", the encrypted form does not. */
    public static JSONObject fields(JSONObject body) {
        JSONObject data = body.optJSONObject("data");
        return data != null ? data : body;
    }
}

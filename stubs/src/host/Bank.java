// Part of the host stand-in: the bank's electronic-draft gateway, holding what the input's "bank"
// section gives.
package host;

import com.alibaba.fastjson.JSONObject;

public final class Bank {
    private static JSONObject holdings = new JSONObject();

    private Bank() {
    }

    public static void load(JSONObject bank) {
        holdings = bank == null ? new JSONObject() : bank;
    }

    public static JSONObject holdings() {
        return holdings;
    }
}

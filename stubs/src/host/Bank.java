// Part of the host stand-in: the bank's electronic-draft gateway. It holds what the input's "bank"
// section gives: "accounts" (account number -> drafts it holds, as the query answer's details),
// "answers" (note or bill number -> fields the bank answers for it) and "ebStatus" (the bank
// status of an answered detail, BANK_SUCCESS when not given).
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Bank {
    private static JSONObject holdings = new JSONObject();

    private Bank() {
    }

    public static void load(JSONObject bank) {
        holdings = bank == null ? new JSONObject() : bank;
    }

    /** A query gives the account's drafts of the asked kind; any other request answers each detail sent. */
    public static String answer(String serviceUrl, String acctNo, String request) {
        JSONObject body = JSON.parseObject(request);
        JSONObject response = new JSONObject(true);
        JSONArray details = new JSONArray();
        if (serviceUrl.toLowerCase().contains("query")) {
            JSONObject accounts = holdings.getJSONObject("accounts");
            JSONArray drafts = accounts == null ? null : accounts.getJSONArray(acctNo);
            for (int i = 0; drafts != null && i < drafts.size(); i++) {
                JSONObject draft = drafts.getJSONObject(i);
                String tranType = body.getString("tranType");
                if (tranType == null || !draft.containsKey("tranType") || tranType.equals(draft.getString("tranType"))) {
                    details.add(draft);
                }
            }
            response.put("keepFlag", "1");
        } else {
            JSONArray sent = body.getJSONArray("details");
            JSONObject answers = holdings.getJSONObject("answers");
            for (int i = 0; sent != null && i < sent.size(); i++) {
                JSONObject detail = new JSONObject(true);
                detail.putAll(sent.getJSONObject(i));
                detail.put("ebStatus", holdings.getString("ebStatus") == null ? "BANK_SUCCESS" : holdings.getString("ebStatus"));
                String key = detail.getString("noteNo") != null ? detail.getString("noteNo") : detail.getString("billNo");
                if (answers != null && key != null && answers.containsKey(key)) {
                    detail.putAll(answers.getJSONObject(key));
                }
                details.add(detail);
            }
            response.put("batchSeqId", body.getString("batchSeqId"));
        }
        response.put("details", details);
        return response.toJSONString();
    }
}

// Part of the host stand-in: the bank's electronic-draft gateway. It holds what the input's "bank"
// section gives: "accounts" (account number -> drafts it holds, as the query answer's details),
// "answers" (note or bill number -> fields the bank answers for it) and "ebStatus" (the bank
// status a sync reports for a detail, BANK_SUCCESS when not given). An operation request is
// taken as in process; a sync request names a batch and gets that batch's details back.
package host;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Bank {
    private static JSONObject holdings = new JSONObject();
    private static final Map<String, JSONArray> BATCHES = new HashMap<>();

    private Bank() {
    }

    public static void load(JSONObject bank) {
        holdings = bank == null ? new JSONObject() : bank;
        BATCHES.clear();
    }

    /** A query (paged) gives the account's drafts of the asked kind; an operation or sync answers each detail. */
    public static String answer(String serviceUrl, String acctNo, String request) {
        JSONObject body = JSON.parseObject(request);
        JSONObject response = new JSONObject(true);
        JSONArray details = new JSONArray();
        if (!body.containsKey("details") && body.containsKey("pageNum")) {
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
            boolean sync = !body.containsKey("details");
            JSONArray sent = sync ? BATCHES.get(body.getString("batchSeqId")) : body.getJSONArray("details");
            if (!sync) {
                BATCHES.put(body.getString("batchSeqId"), sent);
            }
            JSONObject answers = holdings.getJSONObject("answers");
            String finalStatus = holdings.getString("ebStatus") == null ? "BANK_SUCCESS" : holdings.getString("ebStatus");
            for (int i = 0; sent != null && i < sent.size(); i++) {
                JSONObject detail = new JSONObject(true);
                detail.putAll(sent.getJSONObject(i));
                detail.put("ebStatus", sync ? finalStatus : "BANK_PROCESSING");
                String key = detail.getString("noteNo") != null ? detail.getString("noteNo") : detail.getString("billNo");
                if (sync && answers != null && key != null && answers.containsKey(key)) {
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

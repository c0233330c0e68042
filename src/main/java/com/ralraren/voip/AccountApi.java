package com.ralraren.voip;

import org.json.JSONObject;

/** SKELETON: to be written (issue 4). */
final class AccountApi {
    static void validate(JSONObject phone) throws Exception {}
}

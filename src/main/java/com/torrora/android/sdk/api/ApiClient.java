/*
 * Sends a request to a list of base addresses, retrying and rotating through them until one
 * returns a JSON response, and remembers which address last worked. One shared instance is created
 * lazily through the holder class, and every call to requestWithFailover reads and may update its
 * hostIndex.
 */
package com.torrora.android.sdk.api;

import java.util.Map;

import org.json.JSONObject;

public class ApiClient {

    private final static String[] baseUrls = {
            System.getProperty("quickgame.api.url", "https://api.game.example")
    };

    /**
     * Address the next call starts from; it changes only after another address has replied
     * successfully.
     */
    private int hostIndex = 0;

    private ApiClient() {

    }

    private static class SingletonHolder {
        private static ApiClient instance = new ApiClient();
    }

    public JSONObject requestWithFailover(String path, Map<String, String> inputParams) {
        JSONObject jsonObject = null;
        int index = hostIndex;
        int i = 0;
        // The starting address gets two tries and each other address three, because i is reset to
        // 0 in the same pass that sends the first request to the new address; with two addresses
        // the order is 0,0,1,1,1, then the wrap back to hostIndex ends the loop.
        do {
            //同一地址连续请求失败，更换下一个地址，全部试过后放弃
            if (++i > 2) {
                index++;
                if (index >= baseUrls.length) {
                    index = 0;
                }

                if (index == hostIndex) {
                    break;
                }

                i = 0;
            }
            if (index >= baseUrls.length) {
                index = 0;
            }
            String url = String.format("%s%s", baseUrls[index], path);

            jsonObject = HttpRequest.request(url, inputParams);
        } while (jsonObject == null);
        // jsonObject is null here only after the break, for example with one address after its two
        // failed tries.
        if (jsonObject != null) {
            if (index != hostIndex) {
                hostIndex = index;
            }
        } else {
            //请求失败
            try {
                jsonObject = new JSONObject();
                jsonObject.put("result", false);
                jsonObject.put("error", "Connection failed, please check your network.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public static ApiClient getInstance() {
        return SingletonHolder.instance;
    }

}

/*
 * Lists the markets a game can ship in, each with the numeric code sent to the server as
 * market_code.
 */
package com.galvano.platform;

public class GameInfoManager {

    public enum Market {
        GOOGLE(1), TSTORE(2), NAVER(3), GOOGLE_BETA(4), MYCARD(5);

        private final int code;

        Market(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * null for a code that names no market.
         */
        public static Market valueOf(int code) {
            // A linear search over the five markets, so 0, the code stored for no market, returns
            // null.
            for (Market market : values()) {
                if (market.code == code) {
                    return market;
                }
            }
            return null;
        }
    }
}
